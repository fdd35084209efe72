/*
 * Maps public configuration names to static fields of Config2 by reflection, so values can be
 * listed, described, read, written and typed by name. Every by-name lookup goes through
 * findConfigField, which throws for unknown or undocumented names. Saving a config file is passed
 * to the class that writes it and is allowed only on the primary thread.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.configuration.ConfigFile;
import de.ralvoria.bedwars.api.configuration.ConfigurationAPI;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;

/**
 * Exposes the Config2 fields annotated with ConfigDoc. Public names use hyphens where
 * field names use underscores, so field "foo_bar" is reported as "foo-bar".
 */
public class ConfigurationApiImpl implements ConfigurationAPI {

    @Override
    public Collection<String> getAllNames() {
        final List<String> names = new ArrayList<>();

        // getDeclaredFields lists every field Config2 declares, whatever its visibility, and only
        // those carrying ConfigDoc become names.
        for (Field field : Config2.class.getDeclaredFields()) {
            if (!field.isAnnotationPresent(ConfigDoc.class))
                continue;

            names.add(field.getName().replace("_", "-"));
        }

        return Collections.unmodifiableCollection(names);
    }

    @Override
    public @Nullable List<String> getDescription(String name) {
        Validate.notNull(name, "name");

        final Field field = this.findConfigField(name);
        // findConfigField only returns fields that carry the annotation, so anno is not null here;
        // an unknown name throws before this line.
        final ConfigDoc anno = field.getAnnotation(ConfigDoc.class);

        if (anno.lines() != null)
            return Collections.unmodifiableList(Arrays.asList(anno.lines()));
        else
            return null;
    }

    @Override
    public Object getValue(String name) {
        Validate.notNull(name, "name");

        final Field field = this.findConfigField(name);

        try{
            // A null receiver reads the field as static; setValue writes it the same way.
            return field.get(null);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException("Failed to access config field!");
        }
    }

    @Override
    public void setValue(String name, Object value) {
        Validate.notNull(name, "name");
        Validate.notNull(value, "value");

        final Field field = this.findConfigField(name);

        try{
            // Reflection does not convert values: a value of the wrong type makes Field.set throw
            // IllegalArgumentException, which is not caught here.
            field.set(null, value);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException("Failed to access config field!");
        }
    }

    @Override
    public Class<?> getValueType(String name) {
        Validate.notNull(name, "name");

        return findConfigField(name).getType();
    }

    @Override
    public void saveNow(ConfigFile file) {
        Validate.notNull(file, "file");

        // Checked before the switch, so no file is saved when this is called off the primary
        // server thread.
        if (!Bukkit.isPrimaryThread())
            throw new IllegalStateException("MBedwars cannot save configs off the primary thread!");

        switch (file) {
            case MAIN:
                ConfigManager2.save();
                break;
            // These four list files are all written by the single ConfigLists.save call.
            case HOLOGRAM_LINES:
            case STATS_HOLOGRAM_LINES:
            case RANKING_LINES:
            case LOBBY_HOTBAR:
                ConfigLists.save();
                break;
            case SHOP:
                ShopConfig.save();
                break;
            case UPGRADE_SHOP:
                ChatColors.save();
                break;
            case ACHIEVEMENTS:
                BedwarsState.save();
                break;
            case SPAWNERS:
                SpawnersConfig.save();
                break;
            case SOUNDS:
                SoundsConfig.save();
                break;
            case SPECTATOR_HOTBAR:
                SpectatorHotbarConfig.save();
                break;
            case TEAMS:
                TeamConfig.save();
                break;
            case SHOP_LAYOUTS_PROPERTIES:
                ShopLayoutConfig.save();
                break;
            // A ConfigFile constant not listed above is refused with an exception rather than
            // skipped.
            default:
                throw new UnsupportedOperationException("Saving of ConfigFile '" + file.name() + "' is unsupported!");
        }
    }

    // ----------  Tools
    private Field findConfigField(String name) {
        // Normalizes the public name, e.g. "Foo-Bar" becomes "foo_bar", so callers may use any
        // letter case.
        final String fieldName = name.toLowerCase().replace("-", "_");

        try{
            // getField only finds public fields, inherited ones included; a missing field and a
            // field without ConfigDoc both fall through to the same exception.
            if(Config2.class.getField(fieldName).getAnnotation(ConfigDoc.class) != null)
                return Config2.class.getField(fieldName);
        } catch(NoSuchFieldException ignored){}

        throw new IllegalArgumentException("Failed to find '" + name + "' in the main config!");
    }
}
