package de.ralvoria.bedwars;

import java.io.IOException;

import lombok.Data;

@Data
public class ConnectionConfig {

	private StatsUuidIndex storageType = StatsUuidIndex.LOCAL;
	private String host = "localhost";
	private int port = 3306;
	private String database = "mbedwars";
	private String username = "root";
	private String password = "";
	private String parameters = "?useUnicode=yes&characterEncoding=UTF-8&allowMultiQueries=true&serverTimezone=UTC";
	private boolean useSsl = false;
	private boolean authenticate = false;
	// Microsoft SQL specific
	private boolean encrypt = true;
	private boolean integratedSecurity = false;


	/**
	 * Writes this object into the global Config2 fields. Only the group that matches
	 * storageType is written, and the other groups keep their current values. For a type that
	 * falls into neither branch, only storage_type changes.
	 */
	public void applyToConfig() {
		Config2.storage_type = this.storageType;

		if (this.storageType == StatsUuidIndex.MONGODB) {
			Config2.mongodb_host = this.host;
			Config2.mongodb_port = this.port;
			Config2.mongodb_database = this.database;
			Config2.mongodb_user = this.username;
			Config2.mongodb_password = this.password;
			Config2.mongodb_use_ssl = this.useSsl;
			Config2.mongodb_authenticate = this.authenticate;
		} else if (this.storageType.getJdbcName() != null) {
			Config2.sql_host = this.host;
			Config2.sql_port = this.port;
			Config2.sql_database = this.database;
			Config2.sql_user = this.username;
			Config2.sql_password = this.password;

			// mssql specific
			if (this.storageType == StatsUuidIndex.MICROSOFT_SQL) {
				Config2.sql_mssql_encrypt = this.encrypt;
				Config2.sql_mssql_integrated_security = this.integratedSecurity;
			} else {
				Config2.sql_parameters = this.parameters;
			}
		}

	}

	public static ConnectionConfig loadFromConfig() {
		return forType(Config2.storage_type);
	}

	/**
	 * Builds a config from the current Config2 globals. Fields that do not belong to the type
	 * get fixed values, so the MSSQL and Mongo flags never carry settings over from another
	 * backend.
	 */
	public static ConnectionConfig forType(final StatsUuidIndex type) {
		final ConnectionConfig info = new ConnectionConfig();

		info.storageType = type;

		if (type == StatsUuidIndex.MONGODB) {
			info.host = Config2.mongodb_host;
			info.port = Config2.mongodb_port;
			info.database = Config2.mongodb_database;
			info.username = Config2.mongodb_user;
			info.password = Config2.mongodb_password;
			// MongoDB takes no parameter string.
			info.parameters = "";
			info.useSsl = Config2.mongodb_use_ssl;
			info.authenticate = Config2.mongodb_authenticate;

			// mssql specific
			info.encrypt = true;
			info.integratedSecurity = false;
		} else if (type.getJdbcName() != null) {
			info.host = Config2.sql_host;
			info.port = Config2.sql_port;
			info.database = Config2.sql_database;
			info.username = Config2.sql_user;
			info.password = Config2.sql_password;

			// mssql specific
			if (type == StatsUuidIndex.MICROSOFT_SQL) {
				info.encrypt = Config2.sql_mssql_encrypt;
				info.integratedSecurity = Config2.sql_mssql_integrated_security;
			} else {
				info.parameters = Config2.sql_parameters;
			}

			// mongo specific
			info.useSsl = false;
			// SQL configs always report authenticate true and SSL off, whatever the mongodb
			// settings say.
			info.authenticate = true;
		}

		return info;
	}

	/**
	 * The field order must match the writer exactly. StatsUuidIndex.valueOf throws
	 * IllegalArgumentException for an unknown name. For LOCAL nothing more is read.
	 */
	public void readFrom(final DataInput2 in) throws IOException {
		this.setStorageType(StatsUuidIndex.valueOf(in.readString()));

		if (this.getStorageType() == StatsUuidIndex.LOCAL)
			return;

		this.setHost(in.readString());
		// Read as unsigned 16 bits, so the port is always between 0 and 65535.
		this.setPort(in.readUnsignedShort());
		this.setDatabase(in.readString());
		this.setUsername(in.readString());
		this.setPassword(in.readString());
		this.setUseSsl(in.readBoolean());
		this.setAuthenticate(in.readBoolean());

		// mssql specific
		this.setEncrypt(in.readBoolean());
		this.setIntegratedSecurity(in.readBoolean());
	}

	@Override
	public String toString() {
		return "StorageInfo(type=" + this.getStorageType() + ", host=" + this.getHost() + ", port=" + this.getPort()
				+ ", database=" + this.getDatabase() + ", username=" + this.getUsername() + ", password=" + this.getPassword()
				+ ", parameters=" + this.getParameters() + ", useSSL=" + this.isUseSsl() + ", authenticate=" + this.isAuthenticate()
				+ ", encrypt=" + this.isEncrypt() + ", integratedSecurity=" + this.isIntegratedSecurity() + ")";
	}
}
