/*
 * Checks how LegacyArenaReader.loadArena turns an old line-based scoreboard file into an
 * ArenaConfig. Lines starting with '#' are dropped, a "title:" line sets the title, lines before
 * "eachteam:" become top lines and lines after it bottom lines, and the file is deleted once read.
 * A missing file gives null instead of a config.
 */
package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyArenaReaderTest {

    @TempDir
    Path dir;

    @Test
    void oldScoreboardFileIsConvertedAndRemoved() throws IOException {
        final File file = dir.resolve("arena.cfg").toFile();

        Files.write(file.toPath(), Arrays.asList(
                "# old comment",
                "title: &eBed: Wars",
                "Time left",
                "",
                "eachteam:  {team} {status}",
                "# These lines will be under of the lines of eachteam",
                "Players",
                "# another comment"), StandardCharsets.UTF_8);

        final ArenaConfig config = LegacyArenaReader.loadArena(file);

        // The title keeps its '&' colour code and the colon inside "Bed: Wars"; only the "title: "
        // prefix is cut off.
        assertEquals("&eBed: Wars", config.getTitle());
        // The empty line in the file comes back as a single space among the top lines.
        assertEquals(Arrays.asList("Time left", " "), config.getTopLines());
        // The spaces between "eachteam:" and its text are trimmed away.
        assertEquals("{team} {status}", config.getEachTeamLine());
        assertEquals(Arrays.asList("Players"), config.getBottomLines());
        assertFalse(file.exists());
    }

    @Test
    void blankEachTeamLineAndMissingFile() throws IOException {
        final File file = dir.resolve("plain.cfg").toFile();

        Files.write(file.toPath(), Arrays.asList("eachteam:   ", "Line"), StandardCharsets.UTF_8);

        final ArenaConfig config = LegacyArenaReader.loadArena(file);

        // An "eachteam:" followed only by spaces gives no each-team line at all (null), and with
        // no "title:" line the title is an empty string.
        assertNull(config.getEachTeamLine());
        assertEquals("", config.getTitle());
        // Because the each-team line was blank, "Line" after it lands among the top lines, not the
        // bottom lines as in the test above.
        assertEquals(Arrays.asList("Line"), config.getTopLines());
        assertNull(LegacyArenaReader.loadArena(dir.resolve("missing.cfg").toFile()));
    }
}
