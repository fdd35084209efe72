/*
 * Starts the server with the plug-in in a temporary folder, checks that MBedwars is enabled before
 * any setup, finishes the first-start setup with /bw auto, and checks that /bw help then lists the
 * join command.
 */
package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartIT {

    @Test
    void theStartEnablesThePluginAndBwHelpAnswersAfterTheSetup(@TempDir Path dir) throws Exception {
        try (PluginRun run = new PluginRun(dir)) {
            assertTrue(run.launcher.getServer().getPluginManager().getPlugin("MBedwars").isEnabled(), run.printed());

            // the first start waits for the setup: "auto" keeps the default configs
            run.type("op alice", "alice: /bw auto");
            run.waitFor("[alice] Init setup finish");
            final String help = run.type("alice: /bw help");

            // The whole help answer is the failure message, so a failed check shows what was
            // printed.
            assertTrue(help.contains("[alice] /bw join <arena>"), help);
        }
    }
}
