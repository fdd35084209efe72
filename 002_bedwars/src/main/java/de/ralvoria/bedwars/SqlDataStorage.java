/*
 * Holds a HikariCP connection pool and the four SQL sub-stores that share it, each built with this
 * object: indexing/locks, stats, achievements and properties. createFrom turns a ConnectionConfig
 * into a pool. It adds required URL parameters, builds the JDBC URL and sizes the pool. On Java 9
 * or later it then swaps the pool's driver and URL by reflection after the pool is built. connect
 * tests one connection and may create tables through the indexing store, and the AbstractStorage
 * getters expose the sub-stores by role.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.libraries.com.zaxxer.hikari.HikariConfig;
import de.ralvoria.bedwars.libraries.com.zaxxer.hikari.HikariDataSource;
import de.ralvoria.bedwars.libraries.com.zaxxer.hikari.pool.HikariPool;
import de.ralvoria.bedwars.libraries.com.zaxxer.hikari.util.ConcurrentBag;
import de.ralvoria.bedwars.libraries.com.zaxxer.hikari.util.DriverDataSource;
import de.ralvoria.bedwars.tools.Validate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Driver;
import java.util.ArrayList;

import javax.sql.DataSource;

public class SqlDataStorage extends AbstractStorage {

    /**
     * The single pool that every sub-store borrows connections from.
     */
    final HikariDataSource dataSource;
    /**
     * Selects the JDBC URL form and whether saves use batching (every type except MARIADB).
     */
    final StatsUuidIndex storageType;

    private final SqlPlayerDataStorage indexingStorage = new SqlPlayerDataStorage(this);
    private final PlayerStatsSqlStorage statsStorage = new PlayerStatsSqlStorage(this);
    private final SqlAchievementStorage achievementStorage = new SqlAchievementStorage(this);
    private final PlayerPropertiesSqlStorage propertiesStorage = new PlayerPropertiesSqlStorage(this);

    public SqlDataStorage(HikariDataSource dataSource, StatsUuidIndex type) {
        // Only storage types whose migration origin is SQL are accepted.
        Validate.isTrue(type.getMigrationOrigin() == MigrationProcess.Origin.SQL, "Type is not SQL");
        this.dataSource = dataSource;
        this.storageType = type;
    }

    @Override
    public AbstractStorage.StorageCategory getType() {
        return StorageCategory.SQL;
    }

    @Override
    public boolean connect(boolean runConsistencyChecks) throws Throwable {
        // test connection
        try {
            // Opening and closing one connection proves the pool can reach the database; any
            // failure propagates to the caller.
            dataSource.getConnection().close();
        } catch (Exception e) {
            throw e;
        }

        if(runConsistencyChecks)
            return true;

        // tables
        this.indexingStorage.createTables();
        return true;
    }

    @Override
    public boolean disconnect() {
            dataSource.close();
            // Reports whether the pool actually ended up closed.
            return dataSource.isClosed();
    }

    @Override
    public boolean isConnected() {
        return this.dataSource.isRunning();
    }

    public static SqlDataStorage createFrom(ConnectionConfig config) throws Exception {
        final DatabaseDriver driver = config.getStorageType().getDriver();

        // check driver
        if(!driver.isLoaded())
            throw new IllegalStateException("Drivers not loaded");

        Logger.warn("Ignore all \"SLF4J: Failed to load class \"org.slf4j.impl.StaticLoggerBinder\" warnings. It's not a bug.");

        // create connection string
        final String[] neededParameters = new String[] {
            "allowMultiQueries=true"
        };

        final HikariConfig c = new HikariConfig();

        for(String param: neededParameters){
            // Spaces are stripped before the check. An empty parameter string becomes
            // ?allowMultiQueries=true, and ?useSSL=false becomes
            // ?useSSL=false&allowMultiQueries=true.
            if(!config.getParameters().replace(" ", "").contains(param)){
                if(!config.getParameters().startsWith("?"))
                    config.setParameters("?" + param);
                else
                    config.setParameters(config.getParameters() + "&" + param);
            }
        }

        String url2 = null;

        // Microsoft SQL uses the semicolon URL form with encrypt and integratedSecurity flags, and
        // the parameter string is not appended there.
        if(config.getStorageType() == StatsUuidIndex.MICROSOFT_SQL) {
            url2 = "jdbc:" + config.getStorageType().getJdbcName() + "://" + config.getHost() + ":" + config.getPort() + ";database=" + config.getDatabase()
                    + ";encrypt=" + config.isEncrypt() + ";integratedSecurity=" + config.isIntegratedSecurity();
        } else
            url2 = "jdbc:" + config.getStorageType().getJdbcName() + "://" + config.getHost() + ":" + config.getPort() + "/" + config.getDatabase() + config.getParameters();

        String url = url2;
        boolean isMysqlUsed = false;
        Driver nativeDriver = null;

        c.setUsername(config.getUsername());
        c.setPassword(config.getPassword());

        // Waits at most 10 s for a connection and asks the driver to cache up to 250 prepared
        // statements of up to 2048 characters.
        c.setConnectionTimeout(10000L);
        c.addDataSourceProperty("cachePrepStmts", "true");
        c.addDataSourceProperty("prepStmtCacheSize", "250");
        c.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

        // default size
        c.setMinimumIdle(1);
        // The pool keeps at least one idle connection and grows to at most 20.
        c.setMaximumPoolSize(20);

        // set driver
        if(BedwarsGlobals.getJavaVersion() >= 9 && driver != null) {
            if(driver.isLoaded()) {
                Class.forName("com.mysql.jdbc.Driver");
                nativeDriver = (Driver) driver.getDriverClass().newInstance();
                url = "jdbc:mysql://203.0.113.78:1234/abc"; // placeholder url, the real one is set after the driver got replaced

                isMysqlUsed = true;

                // A negative initialization fail timeout lets HikariDataSource be constructed
                // without failing on its first connection attempt.
                c.setInitializationFailTimeout(-1L);
            } else
                Logger.warn("Module \"" + driver + "\" wasn't loaded, enabling SQL might failed (check for errors). Please try to reload/restart the plugin if that's the case");
        } else
            c.setDriverClassName(config.getStorageType().getDriverName());

        c.setJdbcUrl(url);

        HikariDataSource source = new HikariDataSource(c);

        if(isMysqlUsed) {
            // Reads HikariCP's private pool and connection bag by reflection, because the driver
            // swap needs them.
            final HikariPool pool = (HikariPool) ReflectionUtil.getFieldValue(HikariDataSource.class, "pool", source);
            final ConcurrentBag<?> poolEntries = (ConcurrentBag<?>) ReflectionUtil.getFieldValue(HikariPool.class, "connectionBag", pool);

            final DataSource ds = pool.getUnwrappedDataSource();

            // Sets the driver instance and url2 directly on the DriverDataSource. It then
            // soft-evicts every connection already opened with the old settings, iterating over a
            // copy of the bag so that eviction can change it safely.
            if(ds instanceof DriverDataSource) {
                // replace driver class
                ReflectionUtil.findField(DriverDataSource.class, "driver").set(ds, nativeDriver);

                // replace url
                ReflectionUtil.findField(DriverDataSource.class, "jdbcUrl").set(ds, url2);

                // evict all current connections
                for(Object connection: new ArrayList<>(poolEntries.values()))
                    ReflectionUtil.findMethodByParamCount(HikariPool.class, "softEvictConnection", 3).invoke(pool, connection, "Switching over", true);

                // check if the pools valid
                try {
                    // With the timeout set to 1, checkFailFast makes the pool test a connection
                    // with the new driver and URL, and its error is rethrown.
                    final Method m = ReflectionUtil.findDeclaredMethod(HikariPool.class, "checkFailFast");

                    // check fail
                    c.setInitializationFailTimeout(1L);
                    m.invoke(pool);
                } catch (InvocationTargetException e) {
                    throw e;
                }
            }
        }

        // make sure the connection works
        source.getConnection().close();

        // The storage type from the config is passed on, so the constructor rejects non-SQL types.
        return new SqlDataStorage(source, config.getStorageType());
    }

    // getter
    public HikariDataSource getDataSource() {
        return this.dataSource;
    }

    public SqlPlayerDataStorage getIndexingStorage() {
        return this.indexingStorage;
    }

    public PlayerStatsSqlStorage getStatsStorage() {
        return this.statsStorage;
    }

    public SqlAchievementStorage getAchievementStorage() {
        return this.achievementStorage;
    }

    public PlayerPropertiesSqlStorage getPropertiesStorage() {
        return this.propertiesStorage;
    }

    // from AbstractStorage
    @Override
    public StorageHandler.LockStore getManagement() {
        // The indexing store also serves as the lock store.
        return this.indexingStorage;
    }

    @Override
    public StorageHandler.PropertiesStore getPlayerProperties() {
        return this.propertiesStorage;
    }

    @Override
    public StorageHandler.AchievementStore getPlayerData() {
        return this.achievementStorage;
    }

    @Override
    public StorageHandler.StatsStore getPlayerStats() {
        return this.statsStorage;
    }
}
