package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

/**
 * Storage backends. LOCAL is file-based; the others are database servers.
 */
public enum StatsUuidIndex {

	LOCAL,
	MYSQL,
	MARIADB,
	MICROSOFT_SQL,
	MONGODB;

	/**
	 * Returns the driver used for this storage-origin
	 */
	@Nullable
	public DatabaseDriver getDriver() {
		switch(this) {
			case LOCAL:
				return null;
			case MYSQL:
				return DatabaseDriver.DRIVER_MYSQL;
			case MARIADB:
				return DatabaseDriver.DRIVER_MARIADB;
			case MICROSOFT_SQL:
				return DatabaseDriver.DRIVER_MICROSOFT_SQL;
			case MONGODB:
				return DatabaseDriver.DRIVER_MONGODB;
			default:
				return null;
		}
	}

	/**
	 * Returns the display name of this type
	 */
	public String getDisplayName(){
		switch(this){
			case MYSQL:
				return "MySQL";
			case MARIADB:
				return "MariaDB";
			case MICROSOFT_SQL:
				return "Microsoft-SQL";
			case MONGODB:
				return "MongoDB";
			default:
				// LOCAL falls through to here and gives "local".
				return this.name().toLowerCase();
		}
	}

	/**
	 * Returns the jdbc-driver name used for this sql type
	 */
	@Nullable
	public String getJdbcName(){
		switch(this){
			case MYSQL:
				return "mysql";
			case MARIADB:
				return "mariadb";
			case MICROSOFT_SQL:
				return "sqlserver";
			default:
				return null;
		}
	}

	/**
	 * Returns the class name of the driver used for this sql type, or <code>null</code> if it's no sql type
	 */
	@Nullable
	public String getDriverName(){
		// Only the SQL types have a JDBC name. LOCAL and MONGODB give null.
		if(this.getJdbcName() == null)
			return null;

		if(this.getDriver() != null)
			return this.getDriver().getClassName();

		throw new IllegalStateException("Missing implementation for " + this);
	}

	/**
	 * Returns the migration-process as origin
	 */
	public MigrationProcess.Origin getMigrationOrigin(){
		switch(this){
			case LOCAL:
				return MigrationProcess.Origin.LOCAL;
			case MONGODB:
				return MigrationProcess.Origin.MONGO_DB;
			default:
				// Every SQL flavour maps to SQL, and fromMigrationOrigin maps SQL back to MYSQL
				// only.
				return MigrationProcess.Origin.SQL;
		}
	}

	// static

	/**
	 * Parses the type from the input-string.
	 * Will return <code>null</code> if no type matches
	 */
	@Nullable
	public static StatsUuidIndex parse(final String str) {
		// Removes underscores, hyphens and whitespace, so "Microsoft SQL" and "microsoft-sql" both
		// become "microsoftsql". A null str throws.
		final String s = str.replaceAll("[_-]*\\s*", "");

		// Returns the first match in declaration order. The JDBC name also counts, so "sqlserver"
		// gives MICROSOFT_SQL.
		for(final StatsUuidIndex service: values()) {
			if(service.name().replace("_", "").equalsIgnoreCase(s)
					|| service.getDisplayName().equalsIgnoreCase(s)
					|| s.equalsIgnoreCase(service.getJdbcName()))
				return service;
		}

		return null;
	}

	/**
	 * Returns the storage-service for the migration-origin.
	 * Will return <code>null</code> if there is no service for the origin
	 */
	@Nullable
	public static StatsUuidIndex fromMigrationOrigin(final MigrationProcess.Origin origin) {
		switch(origin) {
			case LOCAL:
				return LOCAL;
			case SQL:
				return MYSQL;
			case MONGO_DB:
				return MONGODB;
			default:
				return null;
		}
	}
}
