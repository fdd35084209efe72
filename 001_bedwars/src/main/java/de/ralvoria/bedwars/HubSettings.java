/*
 * Loads and saves the single hub location as JSON in the hub data file, keeping it in the static
 * hubLocation. When the file is missing, load hands over to GameDoneLocationImporter and reads
 * nothing. applyConfig only changes hubLocation when both world and position are present, and
 * createConfig writes both only when a location is set, so reloading a saved empty hub leaves the
 * current location untouched.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.annotations.SerializedName;
import de.ralvoria.bedwars.tools.location.XYZYP;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HubSettings {

    public static final LazyLocation hubLocation = new LazyLocation();

    public static void load() {
        if (!DataFiles.hubFile.exists()) {
            GameDoneLocationImporter.importGameDoneLocation();
            return;
        }

        try (final Reader reader = Files.newBufferedReader(DataFiles.hubFile.toPath(), StandardCharsets.UTF_8)) {
            // Read or parse errors are printed and leave hubLocation unchanged.
            applyConfig(ConfigUtil.GSON.fromJson(reader, HubConfig.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void applyConfig(HubConfig data) {
        if (data.hubWorld == null || data.hubPosition == null)
            return;

        hubLocation.setLocation(data.hubPosition.toLocation(null));
        hubLocation.setWorldName(data.hubWorld);
    }

    public static void save() {
        try (final Writer writer = Files.newBufferedWriter(DataFiles.hubFile.toPath(), StandardCharsets.UTF_8)) {
            writer.write(ConfigUtil.PRETTY_GSON.toJson(createConfig()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static HubConfig createConfig() {
        final HubConfig data = new HubConfig();

        if (hubLocation.getLocation() != null) {
            data.hubWorld = hubLocation.getWorldName();
            data.hubPosition = new XYZYP(hubLocation.getLocation());
        }

        return data;
    }

    @Obfuscation.Keep
    static class HubConfig {
        /**
         * The alternate keys are accepted when reading; saving always writes hubWorld and
         * hubPosition.
         */
        @SerializedName(value = "hubWorld", alternate = { "gu", "eZ" })
        String hubWorld;

        @SerializedName(value = "hubPosition", alternate = { "gv", "fa" })
        XYZYP hubPosition;

        private HubConfig() {}
    }
}
