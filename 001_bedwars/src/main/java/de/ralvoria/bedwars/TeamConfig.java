/*
 * Reads and writes the display settings (name, initials, chat color, dye color) of the fixed Team
 * constants in a YAML file. Each section is keyed by getTeamKey; load maps keys back through
 * getTeamByKey and applies only the values present, while save writes every constant's current
 * values. When the file is missing, load writes it from the current team values instead of reading
 * it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.DyeColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class TeamConfig {

    public static void load(){
        if(!DataFiles.teamsFile.exists()){
            save();
            return;
        }

        final FileConfiguration cfg = new YamlConfiguration();

        // A read or YAML syntax error is printed and leaves all teams unchanged.
        try(final Reader in = Files.newBufferedReader(DataFiles.teamsFile.toPath(), StandardCharsets.UTF_8)){
            cfg.load(in);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }

        // Keys that match no team constant, or that are not sections, are skipped; teams missing
        // from the file keep their current settings.
        for(String key:cfg.getKeys(false)){
            final Team team = getTeamByKey(key);

            if(team == null || !cfg.isConfigurationSection(key)){
                Logger.warn("Skipped team section \"" + key + "\" as it is not valid", "Teams");
                continue;
            }

            final String name = cfg.getString(key + ".name");
            final String initials = cfg.getString(key + ".initials");
            final String chatColorName = cfg.getString(key + ".chat-color");
            final String dyeColorName = cfg.getString(key + ".dye-color");

            if(name != null)
                team.setConfigName(name);

            if(initials != null){
                // "autogenerate" in any case clears the enforced initials, and save writes that
                // same word back for a null value.
                if(initials.equalsIgnoreCase("autogenerate"))
                    team.setEnforcedInitials(null);
                else
                    team.setEnforcedInitials(initials);
            }

            if(chatColorName != null){
                final ChatColor chatColor = TextUtil.parseChatColor(chatColorName);

                // An invalid chat color only warns, and the team keeps its previous chat color.
                if(chatColor == null)
                    Logger.warn("Invalid chat-color \"" + chatColorName + "\" for team \"" + key + "\"", "Teams");
                else
                    team.setBungeeChatColor(chatColor);
            }

            // The dye color sets both the dye and the Bukkit color taken from it. It is parsed
            // last, so the continue on failure skips no other setting.
            if(dyeColorName != null){
                final DyeColor dyeColor = LegacyColor.parseDyeColor(dyeColorName);

                if(dyeColor == null) {
                    Logger.warn("Invalid dye-color \"" + dyeColorName + "\" for team \"" + key + "\"", "Teams");
                    continue;
                }

                team.setDyeColor(dyeColor);
                team.setBukkitColor(dyeColor.getColor());
            }
        }
    }

    public static void save(){
        final YamlConfigurationDescriptor cfg = new YamlConfigurationDescriptor();

        cfg.addComment("########################");
        cfg.addComment("# Visit the wiki page for further info: https://docs.example/wiki17");
        cfg.addComment("########################");
        cfg.addEmptyLine();

        for(Team team:Team.VALUES){
            final String key = getTeamKey(team);

            cfg.set(key + ".name", team.getConfigName());
            cfg.set(key + ".initials", team.getEnforcedInitials() == null ?
                    "autogenerate" :
                    team.getEnforcedInitials());
            // Colors are written by their enum name(), which load reads back through
            // TextUtil.parseChatColor and LegacyColor.parseDyeColor.
            cfg.set(key + ".chat-color", team.getBungeeChatColor().name());
            cfg.set(key + ".dye-color", team.getDyeColor().name());

            cfg.addEmptyLine();
        }

        cfg.addEmptyLine();
        cfg.addComment("It is not possible to add custom teams");

        try{
            cfg.save(DataFiles.teamsFile);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Matches keys case-insensitively, so "Light-Blue" finds the constant whose key is
     * "light-blue"; an unknown key returns null.
     */
    @Nullable
    public static Team getTeamByKey(String key){
        key = key.toLowerCase(Locale.ENGLISH);

        // The lambda needs an effectively final value, and the reassigned parameter is not one.
        final String finalKey = key;

        return Arrays.stream(Team.VALUES)
                .filter(team -> getTeamKey(team).equals(finalKey))
                .findFirst()
                .orElse(null);
    }

    /**
     * Example: a constant named LIGHT_BLUE maps to "light-blue".
     */
    public static String getTeamKey(Team team){
        return team.name().toLowerCase(Locale.ENGLISH).replaceAll("_", "-");
    }
}
