/*
 * Lists the external classes the program can load at runtime, each with a numeric id, an embedded
 * flag, a primary class name and optional fallback class names. The constants also carry mutable
 * state: a loaded flag and the resolved Class, which callers set through the setters. Enum
 * constants exist once per class loader, so every user of a constant sees that state.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import lombok.Getter;
import lombok.Setter;

@Getter
public enum DatabaseDriver {

	DRIVER_MYSQL(3, false, "de.ralvoria.bedwars.libraries.com.mysql.cj.jdbc.Driver"),
	DRIVER_MARIADB(7, false, "de.ralvoria.bedwars.libraries.org.mariadb.jdbc.Driver"),
	DRIVER_MICROSOFT_SQL(8, false, "de.ralvoria.bedwars.libraries.com.microsoft.sqlserver.jdbc.SQLServerDriver"),
	DRIVER_MONGODB_V5(9, false,
		"de.ralvoria.bedwars.libraries.com.mongodb.client.MongoClient",
		"de.ralvoria.bedwars.storage.mongodb.MongoDBStorage",
		"de.ralvoria.bedwars.storage.mongodb.AbstractMongoDBHandler",
		"de.ralvoria.bedwars.storage.mongodb.MongoDBHandlerAchievements",
		"de.ralvoria.bedwars.storage.mongodb.MongoDBHandlerGeneric",
		"de.ralvoria.bedwars.storage.mongodb.MongoDBHandlerGeneric$1",
		"de.ralvoria.bedwars.storage.mongodb.MongoDBHandlerGeneric$2",
		"de.ralvoria.bedwars.storage.mongodb.MongoDBHandlerProperties",
		"de.ralvoria.bedwars.storage.mongodb.MongoDBHandlerStats"),
	/**
	 * The script engine that calculations use where the Java runtime ships none; the second one
	 * for Java 11 and newer.
	 */
	NASHORN(4, false, "org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory"),
	NASHORN_JRE11(5, false, "org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory");

	private final short id;
	private final boolean embedded;
	private final String className;
	private final String[] fallbackClassNames;
	/**
	 * Starts false and stays so until a setter changes it; driverClass stays null until it is set.
	 */
	@Setter private boolean loaded = false;
	@Setter private Class<?> driverClass;

	DatabaseDriver(int id, boolean embedded, String className, String... fallbackClassNames){
		// The int argument is narrowed to short; every id given above fits in that range.
		this.id = (short) id;
		this.embedded = embedded;
		this.className = className;
		this.fallbackClassNames = fallbackClassNames;
	}

	/**
	 * Scans all constants in declaration order and returns the first with a matching id, or null
	 * when none matches.
	 */
	@Nullable
	public static DatabaseDriver fromId(short id){
		for(DatabaseDriver driver : values()){
			if(driver.id == id)
				return driver;
		}

		return null;
	}
}
