/*
 * Rebuilds the layout registry from the YAML files in a folder. loadLayouts closes open arena
 * menus, clears the registry and extracts four default files when the folder is empty. It then
 * hands each .yml or .yaml file to loadLayoutFile, which parses it with parseLayout, checks the
 * server version bounds and name uniqueness, and either stores the layout or returns an error text
 * that gets logged. Problems with the file's content are raised as BedwarsRuntimeException and
 * turned into that text.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.PlayerAction.ViewType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class LayoutLoader {
	
	/**
	 * The folder is listed twice, once to decide on defaults and again after extraction, so
	 * freshly extracted defaults are loaded in the same call.
	 */
	public static void loadLayouts(File folder){
		// create folders
		if(!folder.exists())
			folder.mkdirs();
		
		// close ArenasGUI's for all
		ServiceRegistry.playerMetadata.<Player>getMarkedOwners(ViewType.OPEN_ARENAS_GUI).forEach(viewer -> viewer.closeInventory());
		
		// clear loaded layouts
		Registries.arenaLayouts.clear();
		
		// load defaults if folder is empty
		if(folder.listFiles().length == 0){
			// Minor 13 or above picks the v13 resource set, older servers the v8 set; on minor 12,
			// "default_solo" comes from "defaults/arenasgui-layouts/v8/default_solo.yml".
			final String version = (ServerVersion.getCurrentHandler().getMinor() >= 13) ? "13":"8";
			final Consumer<String> extract = name -> IOUtil.extractResource(
					"defaults/arenasgui-layouts/v" + version + "/" + name + ".yml",
					new File(folder, name + ".yml"));
			
			extract.accept("default_basic");
			extract.accept("default_solo");
			extract.accept("default_duo");
			extract.accept("default_quadro");
		}
		
		// loading all files
		for(File file:folder.listFiles()){
			// Lowercased only for the extension check, so "Solo.YML" is accepted.
			final String name = file.getName().toLowerCase();
			
			if(!file.isFile() || (!name.endsWith(".yml") && !name.endsWith(".yaml")))
				continue;
			
			// Errors come back as text instead of being thrown, so one bad file does not stop the
			// rest from loading.
			final String err = loadLayoutFile(file);
			
			if(err != null)
				Logger.log(err);
		}
	}
	
	/**
	 * Returns null on success, otherwise a message to log. A name that is already registered is
	 * rejected, so whichever file is listed first keeps that name.
	 */
	@Nullable
	private static String loadLayoutFile(File file){
		try{
			final ArenaLayout layout = parseLayout(file);
			
			// version check
			if(layout.getMinVersion() != null && ServerVersion.getCurrentHandler().getMinor() < layout.getMinVersion().getVersion())
				return "\"" + file.getName() + "\" only accepts 1." + layout.getMinVersion().getVersion() + " or newer. You're running 1." + ServerVersion.getCurrentHandler().getMinor();
			
			// Both bounds are inclusive: with max-version 1.12, a 1.12 server passes and a 1.13
			// server gets the message.
			if(layout.getMaxVersion() != null && ServerVersion.getCurrentHandler().getMinor() > layout.getMaxVersion().getVersion())
				return "\"" + file.getName() + "\" only accepts 1." + layout.getMaxVersion().getVersion() + " or older. You're running 1." + ServerVersion.getCurrentHandler().getMinor();
			
			// unique name check
			if(Registries.arenaLayouts.containsKey(layout.getName()))
				return "Detected multiple layouts with the name \"" + layout.getName() + "\"";
			
			Registries.arenaLayouts.store(layout.getName(), layout);
			
			return null;
		}catch(BedwarsRuntimeException ex){
			return "An error occurred while loading \"" + file.getName() + "\": " + ex.getMessage();
		}catch(Exception e){
			e.printStackTrace();
			
			return "An unexpected error occurred";
		}
	}
	
	@SneakyThrows
	private static ArenaLayout parseLayout(File file){
		// some default values
		ConfigurationSection headerCfg;
		// Fallbacks used when the header leaves these keys out.
		String
				version = "1.0",
				author = "Unknown",
				title = "Nameless ArenasGUI",
				height = "4";
		ServerVersion
				minVersion = null,
				maxVersion = null;
		LazyConditionParser arenaCondition = LazyConditionParser.EMPTY;
		List<GUIElement> elements = new ArrayList<>();
		
		final FileConfiguration cfg = new YamlConfiguration();
		
		// Reading as UTF-8 keeps non-ASCII titles intact whatever the platform's default charset.
		try(Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)){
			cfg.load(reader);
		}
		
		// header
		if(!cfg.contains("header"))
			throw new BedwarsRuntimeException("Missing \"header\" section");
		
		if(!cfg.isConfigurationSection("header"))
			throw new BedwarsRuntimeException("\"header\" is not a valid section");
		
		headerCfg = cfg.getConfigurationSection("header");
		
		// -- name
		String name;
		
		{
			if(!headerCfg.contains("name"))
				throw new BedwarsRuntimeException("Missing \"name\" in header");
			
			if(!headerCfg.isString("name"))
				throw new BedwarsRuntimeException("\"name\" in header isn't a string");
			
			name = headerCfg.getString("name");
			
			// Only letters, digits, "@", "_", "-" and ":" are allowed, so "solo_v2" passes and
			// "solo v2" fails on the space; the zero-or-more repetition also lets an empty name
			// through.
			if(!name.matches("^([a-zA-Z0-9\\@\\_\\-\\:])*$"))
				throw new BedwarsRuntimeException("\"name\" contains illegal characters");
		}
		
		// -- version
		if(headerCfg.contains("version")){
			if(!headerCfg.isString("version"))
				throw new BedwarsRuntimeException("\"version\" in header isn't a string");
			
			version = headerCfg.getString("version");
		}
		
		// -- author
		if(headerCfg.contains("author")){
			if(!headerCfg.isString("author"))
				throw new BedwarsRuntimeException("\"author\" in header isn't a string");
			
			author = headerCfg.getString("author");
		}
		
		// -- title
		if(headerCfg.contains("title")){
			if(!headerCfg.isString("title"))
				throw new BedwarsRuntimeException("\"title\" in header isn't a string");
			
			title = LegacyColor.translate(headerCfg.getString("title"));
		}
		
		// -- min-version
		minVersion = parseVersion(headerCfg, "min-version");
		
		// -- max-version
		maxVersion = parseVersion(headerCfg, "max-version");
		
		// -- height
		if(headerCfg.contains("height")){
			// An int is turned into text so both forms go through the same expression path in
			// getHeight; for example, height: 5 becomes "5".
			if(headerCfg.isInt("height"))
				height = headerCfg.getInt("height") + "";
			else if(headerCfg.isString("height"))
				height = headerCfg.getString("height") + "";
			else
				throw new BedwarsRuntimeException("\"height\" in header isn't an integer or a string");
		}
		
		// -- arena-condition
		if(headerCfg.contains("arena-condition")){
			if(!headerCfg.isString("arena-condition"))
				throw new BedwarsRuntimeException("\"arena-condition\" in header isn't a string");
			
			// The condition text is kept for later parsing, and the error callback only prints a
			// stack trace instead of throwing.
			arenaCondition = new LazyConditionParser(headerCfg.getString("arena-condition"), e -> {
				new BedwarsRuntimeException("An error occurred while parsing \"arena-condition\":" + e.getMessage()).printStackTrace();
			});
		}
		
		
		// elements
		if(!cfg.contains("elements"))
			throw new BedwarsRuntimeException("Missing \"elements\" section");

		if(!cfg.isList("elements"))
			throw new BedwarsRuntimeException("\"elements\" is not a list (Make sure add a - before the names!)");
		
		// Each map entry of the list is handled in file order, so the element array keeps the
		// order the file gives.
		for(Map<String, Object> map:(List<Map<String, Object>>) (List<?>) cfg.getMapList("elements")){
			final String type;
			final Configuration elCfg;
			final GUIElement element;
			
			{
				// Removing "type" leaves only the element's own settings in the map that becomes
				// its configuration.
				final Object o = map.remove("type");
				
				if(o == null)
					throw new BedwarsRuntimeException("An entry in \"elements\" is missing the type");
				
				// A non-string type causes a ClassCastException, which ends up in loadLayoutFile's
				// generic catch.
				type = (String) o;
				elCfg = ConfigUtil.mapToConfiguration(map);
			}
			
			// Type names are matched case-insensitively, so "Fill-Deco" selects the fill element.
			element = switch(type.toLowerCase()){
				case "fill-deco" -> new FillDecoElement();
				case "single-deco"-> new SingleDecoElement();
				case "border-deco" -> new BorderDecoElement();
			    case "area-deco" -> new AreaDecoElement();
				case "arenas-collection" -> new ArenasCollectionElement();
				case "changelayout-button" -> new ChangeLayoutButton();
				case "executecommand-button" -> new ExecuteCommandButton();
				default ->
					throw new BedwarsRuntimeException("\"" + type + "\" is not a valid type for an elements entry");
			};
			// Each element reads its own settings before it joins the list; a failure there aborts
			// the whole file.
			element.load(elCfg);
			
			elements.add(element);
		}
		
		// Finish
		return new ArenaLayout(name, version, author, title, height, minVersion, maxVersion, arenaCondition, elements.stream().toArray(GUIElement[]::new));
	}
	
	/**
	 * Returns null when the key is absent, so that bound is not checked; it throws when the value
	 * is not a string or ServerVersion.fromName does not recognise it.
	 */
	private static ServerVersion parseVersion(ConfigurationSection cfg, String key){
		if(cfg.contains(key)){
			if(!cfg.isString(key))
				throw new BedwarsRuntimeException("\"" + key + "\" in header isn't a string");
			
			final ServerVersion version = ServerVersion.fromName(cfg.getString(key));
			
			if(version == null)
				throw new BedwarsRuntimeException("\"" + key + "\" isn't a valid version");
			
			return version;
		}
		
		return null;
	}
	
}
