/*
 * Setup check that adds one issue when the Essentials hook is present and its teleport
 * invulnerability is above zero. Without the hook it adds nothing.
 */
package de.ralvoria.bedwars;

import java.util.List;

public class EssentialsInterferenceCheck implements ServerSetupCheck {

    @Override
    public void addIssues(final List<String> issues) {
        EssentialsHook essentialsHook = ServiceRegistry.hookManager.getHook(EssentialsHook.class);
        if (essentialsHook == null) {
            return;
        }

        if (essentialsHook.getTeleportInvulnerability() > 0) {
            issues.add("Detected interference with Essentials:\n" +
                    "Open the config.yml file of EssentialsX and change 'teleport-invulnerability' to 0 to fix it.");
        }
    }
}
