/*
 * Exposes the main configuration's values by name through reflection on ConfigValue's static
 * fields. A name maps to a field by lowercasing it and turning hyphens into underscores, and only
 * fields with the ConfigComment annotation count. Reads, writes, type queries and descriptions all
 * resolve the field through findConfigField, which throws IllegalArgumentException for unknown
 * names. saveNow calls the save method of the class that matches the given config file.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.configuration.ConfigFile;
import de.ralvoria.bedwars.api.configuration.ConfigurationAPI;
import de.ralvoria.bedwars.config.Config;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;

public class ConfigurationAPIImpl implements ConfigurationAPI {

	@Override
	public Collection<String> getAllNames(){
		final List<String> list = new ArrayList<>();

		// Reports each annotated field with its underscores turned into hyphens; a field named a_b
		// is listed as a-b, which findConfigField turns back into a_b.
		for(final Field field:ConfigValue.class.getDeclaredFields()){
			if(field.isAnnotationPresent(ConfigValue.ConfigComment.class))
				list.add(field.getName().replace("_", "-"));
		}

		return Collections.unmodifiableCollection(list);
	}

	@Nullable
	@Override
	public List<String> getDescription(String name) throws IllegalArgumentException{
		Validate.notNull(name, "name");

		final Field field = findConfigField(name);
		final ConfigValue.ConfigComment comment = field.getAnnotation(ConfigValue.ConfigComment.class);
		final String[] arr = comment.lines();

		// Wraps the annotation's lines in an unmodifiable list; a null array gives a null result.
		return arr != null ? Collections.unmodifiableList(Arrays.asList(arr)) : null;
	}

	@Override
	public Object getValue(String name) throws IllegalArgumentException{
		Validate.notNull(name, "name");

		final Field field = findConfigField(name);

		try {
			return field.get(null);
		}catch(IllegalAccessException e){
			throw new RuntimeException("Failed to access config field!");
		}
	}

	@Override
	public void setValue(String name, Object value) throws IllegalArgumentException{
		Validate.notNull(name, "name");
		Validate.notNull(value, "value");

		final Field field = findConfigField(name);

		try {
			// Writes the static field directly through reflection; a value whose type the field
			// cannot take makes Field.set throw IllegalArgumentException.
			field.set(null, value);
		}catch(IllegalAccessException e){
			throw new RuntimeException("Failed to access config field!");
		}
	}

	@Override
	public Class<?> getValueType(String name) throws IllegalArgumentException{
		Validate.notNull(name, "name");

		return findConfigField(name).getType();
	}

	@Override
	public void saveNow(ConfigFile config) throws IllegalStateException{
		Validate.notNull(config, "file");

		// Throws when called from any thread but the server's primary thread.
		if(!Bukkit.isPrimaryThread())
			throw new IllegalStateException("MBedwars cannot save configs off the primary thread!");

		// Each supported file is mapped to its own save call; any constant not listed here throws
		// UnsupportedOperationException.
		switch(config){
			case MAIN:
				Config.save();
				break;

			case SHOP:
				ShopConfig.save();
				break;

			case UPGRADE_SHOP:
				UpgradeConfig.save();
				break;

			case SPAWNERS:
				SpawnerConfig.save();
				break;

			case SOUNDS:
				SoundsConfig.save();
				break;

			case SPECTATOR_HOTBAR:
				SpectatorHotbarConfig.save();
				break;

			case STATS_HOLOGRAM_LINES:
				Settings.save();
				break;

			case RANKING_LINES:
				RankingLinesConfig.save();
				break;

			case LOBBY_HOTBAR:
				LobbyHotbarConfig.save();
				break;

			case ACHIEVEMENTS:
				SpecialItems.save(false);
				break;

			default:
				throw new UnsupportedOperationException("Saving of ConfigFile '" + config.name() + "' is unsupported!");
		}
	}

	private Field findConfigField(String name) throws IllegalArgumentException{
		final String nameFormatted = name.toLowerCase().replace("-", "_");
		Field field = null;

		// main config
		try {
			// getField finds only public fields; a missing field leaves field null, and that case
			// is turned into the exception below.
			field = ConfigValue.class.getField(nameFormatted);
		}catch(NoSuchFieldException e){}

		// A public field without the ConfigComment annotation is treated as unknown too, which
		// keeps lookups limited to the names getAllNames can report.
		if(field != null && field.getAnnotation(ConfigValue.ConfigComment.class) != null)
			return field;

		throw new IllegalArgumentException("Failed to find '" + name + "' in the main config!");
	}

}
