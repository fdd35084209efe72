/*
 * Reads server.properties values through the NMS layer and adds an issue for each value that can
 * disturb arenas.
 */
package de.ralvoria.bedwars;

import java.util.List;

public class ServerPropertiesIssueCheck implements ServerSetupCheck {

    @Override
    public void addIssues(List<String> issues) {
        // make sure npcs spawn
        final ServerVersion2 ver = ServerVersion.getCurrentHandler();
        // The spawn-npcs check runs only below minor 21 patch 2; minor 20, or minor 21 with patch
        // 1, is checked, while minor 21 with patch 2 is not.
        if(ver.getMinor() < 21 || (ver.getMinor() == 21 && ver.getPatch() < 2)) {
            final String s = ServerVersion.getNms().getServerProperty("spawn-npcs");

            if(s != null && s.equals("false")) {
                issues.add("\"spawn-npcs\" is disabled in the server.properties!\n"
                        + "Change that to true to prevent issues.");
            }
        }

        // check if spawn protection is disabled
        final String s = ServerVersion.getNms().getServerProperty("spawn-protection");

        // Anything but an integer below 1 is flagged: a missing value, a non-numeric one or "3"
        // adds the issue, while "0" does not.
        if(s == null || !NumberUtil.isInt(s) || Integer.valueOf(s) >= 1) {
            issues.add("\"spawn-protection\" hasn't been set to 0 in the server.properties!\n"
                    + "Change that to prevent possible issues with players who won't be able to place/break blocks at a specific region in your arena.");
        }
    }
}
