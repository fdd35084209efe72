package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The language files in the "languages" folder, e.g. languages/english.yml. A file is named
 * after its language in English; the plugin ships the files listed in {@link #getNames()} and
 * loads them into {@link Message#getStore()}.
 */
public class MessageFiles {

	/**
	 * The language files inside the plugin jar, under "languages/".
	 */
	private static final String[] NAMES = { "english" };
	/**
	 * The built-in file whose texts are used for every message that a language file lacks.
	 */
	private static final String DEFAULT_NAME = "english";

	private MessageFiles(){ }

	/**
	 * The names (without ".yml") of the language files that the plugin ships.
	 */
	public static String[] getNames(){
		// Returns a copy, so a caller that changes the array leaves the shipped list as it is.
		return NAMES.clone();
	}

	public static File getFile(String name){
		return new File(DataFiles.languagesFolder, name + ".yml");
	}

	/**
	 * The locale of the language that the file is named after, e.g. English for "english".
	 * Null when no language has that name.
	 */
	public static @Nullable Locale getLocale(String name){
		for(Locale locale : Locale.getAvailableLocales()){
			// Only locales without a country count, so "english" matches the plain English locale
			// and not a regional one such as English (United States). Case is ignored.
			if(locale.getCountry().isEmpty() && locale.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(name))
				return locale;
		}

		return null;
	}

	/**
	 * A short description of the file for lists, e.g. "English (built-in)".
	 */
	public static String getDescription(String name){
		final Locale locale = getLocale(name);
		final String language = locale != null ? locale.getDisplayLanguage(Locale.ENGLISH) : name;
		boolean builtIn = false;

		for(String n : NAMES)
			builtIn |= n.equalsIgnoreCase(name);

		return language + (builtIn ? " (built-in)" : " (custom)");
	}

	/**
	 * (Re)loads the messages: the built-in texts become the fallback of the store, the shipped
	 * files are put into the languages folder where they are missing, and the configured
	 * language file (with language-per-user: every file of the folder) is loaded. With
	 * saveNewEntries, messages that a file lacks are added to it with their built-in text.
	 */
	public static void update(boolean saveNewEntries){
		final LocalizedMessageStore store = Message.getStore();
		final MessageStore defaults = loadBuiltIn(DEFAULT_NAME);

		store.clear();
		// The fallback is set before any file registers. Without the built-in file it is an empty
		// store, so missing messages have no text to fall back on.
		store.setFallbackMaps(defaults != null ? defaults : new MessageStore());

		for(String name : NAMES)
			IOUtil.tryExtractResource("languages/" + name + ".yml", getFile(name), false);

		final File[] files = DataFiles.languagesFolder.listFiles((dir, fileName) -> fileName.toLowerCase(Locale.ROOT).endsWith(".yml"));
		final Set<String> loaded = new HashSet<>();
		boolean defaultLoaded = false;

		// listFiles gives null when the folder is missing or unreadable. Then nothing registers
		// from disk, and the warning below applies.
		if(files != null){
			for(File file : files){
				// The filter guarantees the suffix, ignoring case, so cutting 4 characters is
				// always valid: "English.YML" gives "English".
				final String name = file.getName().substring(0, file.getName().length() - ".yml".length());
				// The configured name is compared with the whole file name, ".yml" included,
				// ignoring case.
				final boolean isDefault = file.getName().equalsIgnoreCase(Config2.language_file);

				if(!isDefault && !Config2.language_per_user)
					continue;

				final MessageStore messages = load(file, name);

				if(messages == null)
					continue;

				if(saveNewEntries && defaults != null)
					addNewEntries(file, messages, defaults);

				Locale locale = getLocale(name);

				if(locale == null)
					locale = new Locale(name.toLowerCase(Locale.ROOT));

				store.register(locale, messages, isDefault);
				loaded.add(name);
				defaultLoaded |= isDefault;
			}
		}

		// Also reached when the configured file exists but failed to load.
		if(!defaultLoaded){
			Logger.warn("The language-file \"" + Config2.language_file + "\" doesn't exist. Using the internal " + DEFAULT_NAME + " variant instead", "Language");

			if(defaults != null)
				store.register(Locale.ENGLISH, defaults.copy(), true);
		}

		if(loaded.size() > 1)
			Logger.info("Loaded " + loaded.size() + " languages", "Language");
	}

	private static @Nullable MessageStore loadBuiltIn(String name){
		final String path = "languages/" + name + ".yml";

		// getResource returns null for a missing entry, so checking here keeps the reader below
		// from being built on a null stream.
		if(MBedwars.instance == null || MBedwars.instance.getResource(path) == null){
			Logger.error("Your plugin seems to be broken (Failed to find internal file " + path + ")");
			return null;
		}

		final MessageStore messages = new MessageStore();

		try{
			// The supplier opens a fresh stream each time load asks for a reader.
			messages.load(() -> {
				return new InputStreamReader(MBedwars.instance.getResource(path), StandardCharsets.UTF_8);
			}, error -> Logger.warn(error, "Language (built-in)"));
		}catch(Exception e){
			Logger.error("Failed to load the internal language file " + path + ": " + e.getMessage());
			return null;
		}

		return messages;
	}

	private static @Nullable MessageStore load(File file, String name){
		final MessageStore messages = new MessageStore();

		try{
			// A failure to read or parse skips the whole file. Problems with single entries are
			// only reported through the callback.
			messages.load(() -> Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8), error -> Logger.warn(error, "Language " + name));
		}catch(Exception e){
			Logger.warn("Failed to load the language file " + file.getName() + " (" + e.getMessage() + "). Check your yml syntax!", "Language");
			return null;
		}

		// The file is attached only after a successful load, so a failed file is never written
		// back.
		messages.setFile(file);
		return messages;
	}

	/**
	 * Adds the built-in texts of the messages that the file lacks, to the loaded messages and to
	 * the file.
	 */
	private static void addNewEntries(File file, MessageStore messages, MessageStore defaults){
		final int before = messages.keySet().size();

		messages.addDefaults(defaults);

		// The file is rewritten only when addDefaults added at least one key. An unchanged file is
		// left untouched.
		if(messages.keySet().size() == before)
			return;

		try(Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)){
			messages.save(writer);
		}catch(IOException e){
			Logger.warn("Failed to add the new messages to " + file.getName() + ": " + e.getMessage(), "Language");
		}
	}
}
