/*
 * Holds the connection settings of a storage backend and copies them to and from the Config2
 * static fields. Lombok's @Data generates the getters, setters, equals, hashCode and toString.
 * Which fields are exchanged depends on the type: MongoDB uses its own Config2 fields, MySQL,
 * MariaDB and Microsoft SQL share the sql_ fields, and LOCAL copies only the type. readFrom fills
 * an instance from a DataInput2 stream.
 */
package de.ralvoria.bedwars;

import lombok.Data;
import lombok.SneakyThrows;

@Data
public class StorageInfo {

	private StatsUuidIndex type = StatsUuidIndex.LOCAL;
	private String host = "localhost";
	/**
	 * Applies to every type until a config or a stream supplies another port.
	 */
	private int port = 3306;
	private String database = "mbedwars";
	private String username = "root";
	private String password = "";
	private String parameters = "?useUnicode=yes&characterEncoding=UTF-8&allowMultiQueries=true&serverTimezone=UTC";

	// mongo db only
	private String authDatabase = "admin";

	// mongo db only
	private boolean useSSL = false;
	private boolean authenticate = false;

	// mssql only
	private boolean encrypt = true;
	private boolean integratedSecurity = false;
	
	/**
	 * Mirrors fromType. For MICROSOFT_SQL, encrypt and integratedSecurity are written and
	 * parameters is not. For MySQL and MariaDB, parameters is written and the two flags are not.
	 */
	public void applyToConfig(){
		Config2.storage_type = this.type;
		
		if(this.type == StatsUuidIndex.MONGODB){
			Config2.mongodb_host = this.host;
			Config2.mongodb_port = this.port;
			Config2.mongodb_database = this.database;
			Config2.mongodb_user = this.username;
			Config2.mongodb_password = this.password;
			Config2.mongodb_use_ssl = this.useSSL;
			Config2.mongodb_authenticate = this.authenticate;
			Config2.mongodb_authdb = this.authDatabase;
		}else if(this.type.getJdbcName() != null){
			Config2.sql_host = this.host;
			Config2.sql_port = this.port;
			Config2.sql_database = this.database;
			Config2.sql_user = this.username;
			Config2.sql_password = this.password;

			if(this.type == StatsUuidIndex.MICROSOFT_SQL){
				Config2.sql_mssql_encrypt = this.encrypt;
				Config2.sql_mssql_integrated_security = this.integratedSecurity;
			}else
				Config2.sql_parameters = this.parameters;
		}
	}
	
	public static StorageInfo fromConfig(){
		return StorageInfo.fromType(Config2.storage_type);
	}
	
	public static StorageInfo fromType(final StatsUuidIndex type){
		final StorageInfo settings = new StorageInfo();
		settings.type = type;
		
		if(type == StatsUuidIndex.MONGODB){
			settings.host = Config2.mongodb_host;
			settings.port = Config2.mongodb_port;
			settings.database = Config2.mongodb_database;
			settings.username = Config2.mongodb_user;
			settings.password = Config2.mongodb_password;
			settings.useSSL = Config2.mongodb_use_ssl;
			settings.authenticate = Config2.mongodb_authenticate;
			// The Microsoft SQL flags are not read for MongoDB; they are set to their field
			// defaults instead.
			settings.encrypt = true;
			settings.integratedSecurity = false;
			settings.authDatabase = Config2.mongodb_authdb;
		}else if(type.getJdbcName() != null){
			settings.host = Config2.sql_host;
			settings.port = Config2.sql_port;
			settings.database = Config2.sql_database;
			settings.username = Config2.sql_user;
			settings.password = Config2.sql_password;

			if(type == StatsUuidIndex.MICROSOFT_SQL){
				settings.encrypt = Config2.sql_mssql_encrypt;
				settings.integratedSecurity = Config2.sql_mssql_integrated_security;
			}else
				settings.parameters = Config2.sql_parameters;
			// SQL types always end with useSSL false and authenticate true. For example, a MYSQL
			// info gets authenticate true even though the field default is false.
			settings.useSSL = false;
			settings.authenticate = true;
		}
		
		return settings;
	}

	@SneakyThrows
	public void readFrom(final DataInput2 input){
		setType(StatsUuidIndex.valueOf(input.readString()));

		if(getType() == StatsUuidIndex.LOCAL)
			return;

		setHost(input.readString());
		// Read as an unsigned short, so the port lies between 0 and 65535.
		setPort(input.readUnsignedShort());
		setDatabase(input.readString());
		setUsername(input.readString());
		setPassword(input.readString());
		setUseSSL(input.readBoolean());
		setAuthenticate(input.readBoolean());
		setEncrypt(input.readBoolean());
		setIntegratedSecurity(input.readBoolean());
		setAuthDatabase(input.readString());
	}
}
