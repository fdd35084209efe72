/*
 * Reports setup issues with the OldCombatMechanics hook. When its old fishing knockback is on, it
 * asks for up to two config changes: one if checkCancelled is off and one if useEntityDamageEvent
 * is on.
 */
package de.ralvoria.bedwars;

import java.util.List;

public class OldCombatMechanicsIssueCheck implements ServerSetupCheck {

    @Override
    public void addIssues(List<String> issues) {
        final OldCombatMechanicsHook service = ServiceRegistry.hookManager.getService(OldCombatMechanicsHook.class);

        // A null service adds no issues.
        if(service == null)
            return;

        if(service.isOldFishingKnockbackEnabled()) {
            if(!service.isCheckCancelled()) {
                issues.add("Detected interference with OldCombatMechanics:\n"
                        + "Open the config.yml file of OldCombatMechanics and change 'old-fishing-knockback.checkCancelled' to true to fix it.");
            }

            if(service.isUseEntityDamageEvent()) {
                issues.add("Detected interference with OldCombatMechanics:\n"
                        + "Open the config.yml file of OldCombatMechanics and change 'old-fishing-knockback.useEntityDamageEvent' to false to fix it.");
            }
        }
    }
}
