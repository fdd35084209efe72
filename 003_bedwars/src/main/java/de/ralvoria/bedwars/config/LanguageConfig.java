/*
 * Keeps the language files in the language folder up to date and loads them into the localized
 * message store. extractLanguages runs updateLanguageFile for each bundled language, which copies
 * the bundled file if it is absent, merges in missing keys from the bundled copy and from the
 * Message defaults, and rewrites the file grouped into sections. load reads the configured primary
 * language at once, then in a LoadTask reads the other .yml files as per-locale translations when
 * per-user languages are enabled, and finally calls Config.finishReload. readMessages and
 * extractResource are the shared helpers for reading a file and copying a bundled resource.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.Message;

import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.MBedwars;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.IdValidator;
import de.ralvoria.bedwars.util.IoUtil;
import de.ralvoria.bedwars.util.LoadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

//
// LANGUAGE CONFIG
//

public class LanguageConfig {
	public static boolean loaded = false;
	
	/**
	 * Each name is both the bundled resource name and, lowercased, the local file name, e.g.
	 * Chinese Simplified maps to chinese simplified.yml.
	 */
	public static void extractLanguages(){
		LanguageConfig.updateLanguageFile("English");
		LanguageConfig.updateLanguageFile("German");
		LanguageConfig.updateLanguageFile("Spanish");
		LanguageConfig.updateLanguageFile("Arabic");
		LanguageConfig.updateLanguageFile("Bulgarian");
		LanguageConfig.updateLanguageFile("Chinese Simplified");
		LanguageConfig.updateLanguageFile("Chinese Traditional");
		LanguageConfig.updateLanguageFile("Croatian");
		LanguageConfig.updateLanguageFile("Czech");
		LanguageConfig.updateLanguageFile("Danish");
		LanguageConfig.updateLanguageFile("Dutch");
		LanguageConfig.updateLanguageFile("Finnish");
		LanguageConfig.updateLanguageFile("French");
		LanguageConfig.updateLanguageFile("Greek");
		LanguageConfig.updateLanguageFile("Irish");
		LanguageConfig.updateLanguageFile("Italian");
		LanguageConfig.updateLanguageFile("Japanese");
		LanguageConfig.updateLanguageFile("Romanian");
		LanguageConfig.updateLanguageFile("Russian");
		LanguageConfig.updateLanguageFile("Swedish");
		LanguageConfig.updateLanguageFile("Turkish");
		LanguageConfig.updateLanguageFile("Vietnamese");
		LanguageConfig.updateLanguageFile("Afrikaans");
		LanguageConfig.updateLanguageFile("Norwegian");
		LanguageConfig.updateLanguageFile("Polish");
		LanguageConfig.updateLanguageFile("Indonesian");
		LanguageConfig.updateLanguageFile("Hungarian");
		LanguageConfig.updateLanguageFile("Korean");
		LanguageConfig.updateLanguageFile("Persian");
		LanguageConfig.updateLanguageFile("Portuguese");
		LanguageConfig.updateLanguageFile("Portuguese, Brazilian");
	}

	// adds messages that are new in the bundled default .yml file to the existing language file
	private static void updateLanguageFile(String lang){
		File defaultLangFile = new File(BedwarsUtil.languageFolder, lang.toLowerCase() + ".yml");
		
		// Copies the bundled file only if the local one is missing or empty, so an edited user
		// file is kept and only extended below.
		extractResource(lang + ".yml", defaultLangFile);
		
		if(!defaultLangFile.exists() || defaultLangFile.length() == 0)
			return;

		// prepare
		List<String> header = new ArrayList<>();
		// The empty key collects ordinary messages and is written first; the named sections follow
		// in this insertion order.
		Map<String, Map<String, String>> sections = new LinkedHashMap<>(); // linked, because order of sections
		sections.put("", new LinkedHashMap<>()); // linked, because order of configs
		sections.put("Achievements", new LinkedHashMap<>());
		sections.put("Shop", new LinkedHashMap<>());
		sections.put("Upgrade Shop", new LinkedHashMap<>());
		sections.put("Custom", new LinkedHashMap<>());
		
		// --------------------------------------------------------------- //
		// Read and sort messages
		
		ConfigManager config = new ConfigManager(defaultLangFile, false);
		config.load();
		
		// extract the bundled default into a temporary file
		File tempFile = new File(BedwarsUtil.languageFolder, lang.toLowerCase() + ".temp");
		
		// Extraction returns false if a non-empty temp file is already present; the merge is then
		// skipped, and the delete below still removes it for the next run.
		if(LanguageConfig.extractResource(lang + ".yml", tempFile)){
			ConfigManager oldConfig = new ConfigManager(tempFile, false);
			oldConfig.load();

			// get the leading comments (type 2) of the bundled file
			for(Config cfg:oldConfig.getRootTree().getChilds()){
				// Only the comments before the first non-comment entry count as the header.
				if(cfg.getType() == Config.TYPE_COMMENT)
					header.add(cfg.getValue());
				else
					break;
			}
			
			// add messages that are missing in the language file
			for(Config cfg:oldConfig.getRootTree().getConfigChilds()){
				// Lookups ignore case, so a user key written in a different case is not added
				// twice.
				if(config.getRootTree().getConfigChildIgnoreCase(cfg.getName()) != null)
					continue;
				
				config.addConfig(cfg.getName(), cfg.getValue());
			}
		}
		
		tempFile.delete();

		// insert messages
		for(Message msg:Message.values()){
			// Messages known to the Message enum but absent from both the user file and the
			// bundled file get their built-in default text.
			if(config.getRootTree().getConfigChildIgnoreCase(msg.name()) == null)
				config.addConfig(msg.name(), msg.getDefaultMessage());
		}
		
		// read all configs and sort them
		for(Config cfg:config.getRootTree().getConfigChilds()){
			String name = cfg.getName();
			String value = cfg.getValue();
			
			Message message = Message.getById(name);
			String lowercaseName = name.toLowerCase();
			String folder = "";
			
			// Names that Message.getById does not resolve go to Custom. Known messages are sorted
			// by prefix, e.g. shop_title goes to Shop and upgradeshop_title to Upgrade Shop, and
			// any other known message stays in the unnamed section.
			if(message == null)
				folder = "Custom";
			else if(lowercaseName.startsWith("shop_"))
				folder = "Shop";
			else if(lowercaseName.startsWith("upgradeshop_"))
				folder = "Upgrade Shop";
			else if(lowercaseName.startsWith("achievement_") || lowercaseName.startsWith("achievements_"))
				folder = "Achievements";

			// folder is always one of the keys put into sections above, so this get never returns
			// null.
			sections.get(folder).put(name, value);
		}
		
		// --------------------------------------------------------------- //
		// Save messages

		config.clear();
		
		// header
		if(header.size() >= 1){
			for(String comment:header)
				config.addComment(comment);
			
			config.addEmptyLine();
			config.addEmptyLine();
		}
			
		// save messages
		for(Map.Entry<String, Map<String, String>> sectionEntry:sections.entrySet()){
			String sectionName = sectionEntry.getKey();
			
			// Each named section is preceded by an empty line and a comment with its name, and an
			// empty section still gets its heading.
			if(!sectionName.isEmpty()){
				config.addEmptyLine();
				config.addComment(sectionName);
			}
			
			for(Map.Entry<String, String> confEntry:sectionEntry.getValue().entrySet())
				config.addConfig(confEntry.getKey(), confEntry.getValue());
		}
		
		config.save();
	}
	
	/**
	 * A missing or unreadable primary file only logs a warning, and Config.finishReload still runs
	 * at the end of the task either way.
	 */
	public static void load(){
		final File languageFile = new File(BedwarsUtil.languageFolder, ConfigValue.language_file);
		
		if(!languageFile.exists())
			Logger.warn("The language-file doesn't exist. Using the internal english variant instead.", "Language");
		else if(!loadLanguageFile(languageFile, true))
			Logger.warn("Failed to load the language-file. Using the internal english variant instead.", "Language");
		
		new LoadTask(LoadTask.Type.ConfigLoad_Languages){
			
			@Override
			public void run(){
				// load additional languages
				if(ConfigValue.language_per_user){
					int num = 0;
					
					// Every other .yml file in the folder is tried as an extra language; num
					// counts only files that had messages and matched at least one locale.
					for(File file:BedwarsUtil.languageFolder.listFiles()){
						if(!file.getName().endsWith(".yml") || file.equals(languageFile))
							continue;
						
						if(loadLanguageFile(file, false))
							num++;
					}
					
					Logger.info("Loaded " + num + " additional languages", "Language");
				}
				
				de.ralvoria.bedwars.config.Config.finishReload();
			}
		}.start();
	}
	
	/**
	 * Returns false when the file yields no messages. The primary file becomes the default message
	 * set. Any other file name, without .yml, is matched against each available locale's language
	 * name in English, e.g. german.yml attaches the same map to every German locale such as de and
	 * de_DE, and it counts as loaded only if at least one locale matched.
	 */
	@SuppressWarnings("deprecation")
	private static boolean loadLanguageFile(File languageFile, boolean isPrimary){
		Map<String, String> messages = readMessages(languageFile, isPrimary);
		
		if(messages.size() == 0)
			return false;
		
		if(isPrimary){
			Message.getLocalizedMessages().setDefault(messages);
			
			return true;
		}else{
			String languageName = languageFile.getName().replaceFirst("\\.yml", "");
			int num = 0;
			
			for(Locale loc:Locale.getAvailableLocales()){
				if(loc.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(languageName)){
					Message.getLocalizedMessages().addLocale(loc, messages);
					
					num += 1;
				}
			}
			
			if(num >= 1)
				return true;
			else
				return false;
		}
	}

	/**
	 * Returns an empty map for a missing file. Keys are lowercased before validation. For
	 * non-primary files, entries whose text equals what the localized message store returns for
	 * that name are left out, so only differing translations are kept.
	 */
	private static Map<String, String> readMessages(File languageFile, boolean isPrimary){
		ConfigManager config = new ConfigManager(languageFile, false);
		Map<String, String> messages = new HashMap<>();
		
		if(!config.exists())
			return messages;
		
		config.load();
		
		for(Config cfg:config.getRootTree().getConfigChilds()){
			String name = cfg.getName().toLowerCase();
			String value = cfg.getValue();
			
			if(!isPrimary){
				String defaultValue = Message.getLocalizedMessages().lookup(null, name, null);
				
				if(defaultValue != null && defaultValue.equals(value))
					continue;
			}
			
			if(!IdValidator.isValidId(name)){
				Logger.warn("Failed to add message '" + name + "' (" + languageFile.getName() + "): Ids can only persists of the following characters: 0-9, _, a-z", "Language");
				continue;
			}
			
			messages.put(name, value);
		}
		
		return messages;
	}
	
	/**
	 * Copies languages/ plus resourceName from the plugin's bundled resources only when destFile
	 * is missing or empty. Returns true only when a copy was made, and false when the file already
	 * has content, the resource is missing or writing fails.
	 */
	private static boolean extractResource(String resourceName, File destFile){
		if(!destFile.exists() || destFile.length() == 0){
			InputStream in = MBedwars.instance.getResource("languages/" + resourceName);
			
			if(in == null){
				Logger.warn("Your plugin seems to be broken (Failed to messages file " + resourceName + ")", "Language");
				return false;
			}
										
			try{
				destFile.createNewFile();
				
				try(OutputStream out = new FileOutputStream(destFile)){
					IoUtil.copy(in, out);
				}
				
				in.close();
			}catch(IOException e){
				e.printStackTrace();
				return false;
			}
			
			return true;
		}else
			return false;
	}
}
