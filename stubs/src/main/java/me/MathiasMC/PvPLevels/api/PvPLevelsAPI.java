// Stand-in for the PvPLevels plug-in's API (not served here).
package me.MathiasMC.PvPLevels.api;

import me.MathiasMC.PvPLevels.data.PlayerConnect;

public abstract class PvPLevelsAPI {

    public static PvPLevelsAPI getInstance() {
        return null;
    }

    public abstract PlayerConnect getPlayerConnect(String uuid);
}
