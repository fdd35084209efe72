/*
 * Opens a JDBC connection into the other plugin's own database so that its player stats can be
 * read and migrated. openConnection gets the plugin's remote database object and tells MySQL apart
 * from SQLite. It then reads either the MySQL DataSource or the single SQLite connection out of
 * private fields by reflection. If the first try gives no open connection, it calls the database's
 * init and tries exactly once more. An unknown database type or a failed connection is logged and
 * returned as null, and checked exceptions are rethrown unchecked.
 */
package de.ralvoria.bedwars;

import com.andrei1058.bedwars.BedWars;
import com.andrei1058.bedwars.database.Database;
import com.andrei1058.bedwars.database.MySQL;
import com.andrei1058.bedwars.database.SQLite;

import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.tools.ThrowingSupplier;

import java.sql.Connection;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

public class BedWars1058Migration extends LegacyMigration {

	@Override
	public MigrationProcess.Origin getOrigin(){
		return MigrationProcess.Origin.BEDWARS1058;
	}

	@Override
	public String getPluginName(){
		return "BedWars1058";
	}

	@Override
	protected Connection openConnection(){
		final Database database = BedWars.getRemoteDatabase();
		final boolean isMySQL = database instanceof MySQL,
			isSQLite = database instanceof SQLite;

		// Returning null here makes migrateStats skip the whole stats step without failing the
		// process.
		if(!isMySQL && !isSQLite){
			this.getLogger().warning("Failed to inject into the plugin's database as we couldn't identify its type");
			return null;
		}

		final ThrowingSupplier<Connection> getConnection = () -> {
			if(isMySQL){
				DataSource dataSource = (DataSource) ReflectionUtil.getFieldValue(MySQL.class, "dataSource", database);

				// A null dataSource means the MySQL handler has not connected yet, so connect and
				// init run before the field is read a second time.
				if(dataSource == null){
					if(!((MySQL) database).connect())
						return null;

					database.init();

					dataSource = (DataSource) ReflectionUtil.getFieldValue(MySQL.class, "dataSource", database);

					if(dataSource == null)
						return null;
				}

				return dataSource.getConnection();
			}else if(isSQLite){
				final AtomicReference<Connection> connection = new AtomicReference<>();

				// Any exception from checkConnection or the field read is only printed, so the
				// reference stays null and the caller's retry path takes over.
				Scheduler.runOnMainThreadAndWait(() -> {
					try {
						ReflectionUtil.findDeclaredMethod(SQLite.class, "checkConnection").invoke(database);
						connection.set((Connection) ReflectionUtil.getFieldValue(SQLite.class, "connection", database));
					}catch(Exception ex){
						ex.printStackTrace();
					}
				});

				return connection.get();
			}else
				return null;
		};

		Connection connection = null;

		try{
			connection = getConnection.get();

			// A closed connection is treated the same as a missing one, and init is attempted once
			// before giving up.
			if(connection == null || connection.isClosed()){
				this.getLogger().info("Obtained its database handler, but it's not connected. Trying to connect ourselves...");

				database.init();

				connection = getConnection.get();

				if(connection == null || connection.isClosed()){
					this.getLogger().warning("We tried to connect with the database of the plugin, but failed.");
					return null;
				}
			}

			return connection;
		}catch(Throwable t){
			throw sneakyThrow(t);
		}
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
