package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;

import java.util.logging.Level;

/**
 * The plugin's console output. Every line goes through the plugin's own logger; a context
 * (a section name such as "Shop", or an arena) is put in front of the text in brackets.
 * Texts with line breaks are printed line by line.
 */
public class Logger {

	private static final String NAME = "MBedwars";

	private Logger(){ }

	/**
	 * The logger of the plugin, or a logger of the same name while the plugin is not loaded yet.
	 */
	private static java.util.logging.Logger root(){
		// Before the plugin exists, messages go to a logger of the same name.
		if(MBedwars.instance != null)
			return MBedwars.instance.getLogger();

		return java.util.logging.Logger.getLogger(NAME);
	}

	/**
	 * A child logger for one component, e.g. "Storage-MySQL". Its records go to the plugin's
	 * logger with the component's name in front.
	 */
	public static java.util.logging.Logger getLogger(String name){
		final java.util.logging.Logger parent = root();
		// Named after the parent, followed by "." and the component.
		final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(parent.getName() + "." + name);

		logger.setParent(parent);
		logger.setUseParentHandlers(true);
		// The filter only prefixes and never rejects a record: it always returns true.
		logger.setFilter(record -> {
			final String msg = record.getMessage();

			// The check keeps a record that passes again from getting the prefix twice.
			if(msg != null && !msg.startsWith("[" + name + "] "))
				record.setMessage("[" + name + "] " + msg);

			return true;
		});

		return logger;
	}

	public static void log(String msg){
		print(Level.INFO, msg, null);
	}

	public static void log(String msg, Object context){
		print(Level.INFO, msg, context);
	}

	public static void info(String msg){
		print(Level.INFO, msg, null);
	}

	public static void info(String msg, Object context){
		print(Level.INFO, msg, context);
	}

	public static void notice(String msg){
		final java.util.logging.Logger logger = root();

		// The bars are logged without context, framing every line of the message.
		logger.info("==========================================");
		print(Level.INFO, msg, null);
		logger.info("==========================================");
	}

	public static void warn(String msg){
		print(Level.WARNING, msg, null);
	}

	public static void warn(String msg, Object context){
		print(Level.WARNING, msg, context);
	}

	public static void arenaWarn(String msg, Object arena){
		print(Level.WARNING, msg, arena);
	}

	/**
	 * A mistake in a configuration file; the context names the file or the entry.
	 */
	public static void warnConfig(String msg, Object config){
		// e.g. a config of "shop.yml" gives the context "Config: shop.yml".
		print(Level.WARNING, msg, "Config: " + describe(config));
	}

	public static void error(String msg){
		print(Level.SEVERE, msg, null);
	}

	public static void error(String msg, Object context){
		print(Level.SEVERE, msg, context);
	}

	private static void print(Level level, String msg, Object context){
		final java.util.logging.Logger logger = root();
		final String prefix = context != null ? "[" + describe(context) + "] " : "";

		// A null message is printed as "null" instead of failing.
		if(msg == null)
			msg = "null";

		// Every line gets the prefix, so each line of a multi-line text keeps its context; split
		// drops trailing empty lines.
		for(String line : msg.split("\n"))
			logger.log(level, prefix + line);
	}

	private static String describe(Object context){
		// Arenas are shown by name, anything else through String.valueOf, so a null config gives
		// "null".
		if(context instanceof Arena)
			return "Arena " + ((Arena) context).getName();

		return String.valueOf(context);
	}
}
