// Stand-in for the PvPLevels plug-in's API (not served here).
package me.MathiasMC.PvPLevels.api;

import me.MathiasMC.PvPLevels.PvPLevels;
import me.MathiasMC.PvPLevels.data.PlayerConnect;

public class PvPLevelsAPI {

    private static final PvPLevelsAPI INSTANCE = new PvPLevelsAPI();

    private PvPLevelsAPI() {
    }

    public static PvPLevelsAPI getInstance() {
        return INSTANCE;
    }

    public PlayerConnect getPlayerConnect(String uuid) {
        return PvPLevels.getInstance().getPlayerConnect(uuid);
    }
}
