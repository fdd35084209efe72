/*
 * Runs a fixed list of setup checks into one shared issue list, then logs a single warning that
 * counts and lists the issues. Nothing is logged when no check reports an issue.
 */
package de.ralvoria.bedwars;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ServerSetupChecker {

    private final ServerSetupCheck[] checks;

    public static ServerSetupChecker createDefault() {
        return new ServerSetupChecker(new ServerSetupCheck[] {
                new ServerPropertiesIssueCheck(),
                new OldCombatMechanicsIssueCheck(),
                new EssentialsInterferenceCheck()
        });
    }

    public void run() {
        final List<String> issues = new ArrayList<>();

        for (final ServerSetupCheck check : this.checks) {
            // A check that throws is printed and skipped. Any issues it added before failing stay
            // in the list.
            try {
                check.addIssues(issues);
            } catch (final Throwable t) {
                t.printStackTrace();
            }
        }

        if (issues.isEmpty())
            return;

        final StringBuilder message = new StringBuilder();

        // The singular is used only for exactly one issue; three issues read "We have found 3
        // issues".
        message.append("We have found ").append(issues.size()).append(issues.size() == 1 ? " issue" : " issues")
                .append(" with your server setup. Please fix them to prevent issues.\n");

        for (final String s : issues)
            message.append("\n - ").append(s);

        Logger.warn(message.toString());
    }
}
