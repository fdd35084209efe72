/*
 * Lists database drivers and script engines, each with a numeric code, a bundled flag, a main
 * class name and any extra class names. Each constant also holds a mutable loaded flag and loaded
 * class, set through Lombok setters, so that state is shared by all code using the constant.
 * Lookups by stored code go through fromCode.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import lombok.Getter;
import lombok.Setter;

public enum DatabaseDriver {

    /**
     * Codes are neither contiguous nor in declaration order, so they cannot be mapped through
     * ordinal().
     */
    DRIVER_MYSQL((short) 3, false,
            "de.ralvoria.bedwars.libraries.com.mysql.cj.jdbc.Driver"),

    DRIVER_MARIADB((short) 7, false,
            "de.ralvoria.bedwars.libraries.org.mariadb.jdbc.Driver"),

    DRIVER_MICROSOFT_SQL((short) 8, false,
            "de.ralvoria.bedwars.libraries.com.microsoft.sqlserver.jdbc.SQLServerDriver"),

    /**
     * Lists further class names besides the client class, including the anonymous inner class
     * "$1".
     */
    DRIVER_MONGODB((short) 6, false,
            "de.ralvoria.bedwars.libraries.com.mongodb.client.MongoClient",
            "de.ralvoria.bedwars.storage.mongodb.MongoDBStorage",
            "de.ralvoria.bedwars.storage.mongodb.AbstractMongoDBHandler",
            "de.ralvoria.bedwars.storage.mongodb.MongoDBHandlerAchievements",
            "de.ralvoria.bedwars.storage.mongodb.MongoDBHandlerGeneric",
            "de.ralvoria.bedwars.storage.mongodb.MongoDBHandlerGeneric$1",
            "de.ralvoria.bedwars.storage.mongodb.MongoDBHandlerProperties",
            "de.ralvoria.bedwars.storage.mongodb.MongoDBHandlerStats"),

    NASHORN((short) 4, false,
            "org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory"),

    /**
     * Same class name as NASHORN; only the code tells the two apart.
     */
    NASHORN_JRE11((short) 5, false,
            "org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory"),
    ;

    @Getter
    private final short code;
    @Getter
    private final boolean bundled;
    @Getter
    private final String className;
    @Getter
    private final String[] fallbackClassNames;
    @Getter
    @Setter
    private boolean loaded = false;
    @Getter
    @Setter
    private Class<?> driverClass;

    /**
     * Constants that give no extra names get an empty array rather than null.
     */
    DatabaseDriver(final short code, final boolean bundled, final String className, final String... fallbackClassNames) {
        this.code = code;
        this.bundled = bundled;
        this.className = className;
        this.fallbackClassNames = fallbackClassNames;
    }

    /**
     * Linear scan over all constants: fromCode((short) 3) returns DRIVER_MYSQL, while an unknown
     * code such as (short) 1 returns null.
     */
    @Nullable
    public static DatabaseDriver fromCode(final short code) {
        for (final DatabaseDriver driver:DatabaseDriver.values()) {
            if (driver.code == code)
                return driver;
        }

        return null;
    }
}
