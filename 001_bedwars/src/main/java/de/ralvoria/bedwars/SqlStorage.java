/*
 * Storage backend on a HikariCP connection pool, exposing player data, stats, achievements and
 * properties stores that all share this instance. create checks the driver, silences slf4j, makes
 * sure allowMultiQueries is among the URL parameters and builds the JDBC URL for the chosen type.
 * On Java 9 and later with a loaded driver module, the pool is started against a placeholder and
 * then reflectively pointed at the real driver and URL. configure reads batch support from a
 * connection and, unless only the connection was requested, creates the player data tables.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.libraries.com.zaxxer.hikari.HikariConfig;
import de.ralvoria.bedwars.libraries.com.zaxxer.hikari.HikariDataSource;
import de.ralvoria.bedwars.libraries.com.zaxxer.hikari.pool.HikariPool;
import de.ralvoria.bedwars.libraries.com.zaxxer.hikari.util.ConcurrentBag;
import de.ralvoria.bedwars.libraries.com.zaxxer.hikari.util.DriverDataSource;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.libraries.org.slf4j.LoggerFactory;
import de.ralvoria.bedwars.tools.Validate;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.Driver;
import java.util.ArrayList;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.SneakyThrows;

public class SqlStorage extends Storage {

    @Getter
    final HikariDataSource dataSource;
    final StatsUuidIndex databaseType;
    boolean supportsBatchUpdates;

    @Getter
    private final SqlPlayerDataStore playerDataStore;

    @Getter
    private final StatsDatabase statsDatabase = new StatsDatabase(this);

    @Getter
    private final SqlAchievementsDatabase achievementsDatabase = new SqlAchievementsDatabase(this);

    @Getter
    private final SqlPlayerPropertiesStore propertiesStore = new SqlPlayerPropertiesStore(this);

    public SqlStorage(HikariDataSource dataSource, StatsUuidIndex databaseType, @Nullable String prefix) {
        // Only types whose migration origin is SQL are accepted.
        Validate.isTrue(databaseType.getMigrationOrigin() == MigrationProcess.Origin.SQL, "Type is not SQL");
        this.dataSource = dataSource;
        this.databaseType = databaseType;
        playerDataStore = new SqlPlayerDataStore(this, prefix);
    }

    @Override
    public StorageHandlers.CacheStoreApi getStatsStorage() {
        return this.statsDatabase;
    }

    @Override
    public StorageHandlers.AchievementsHandler getAchievementStorage() {
        return this.achievementsDatabase;
    }

    @Override
    public StorageHandlers.DataStoreApi getPropertiesStorage() {
        return this.propertiesStore;
    }

    @Override
    public StorageHandlers.GenericHandler getPlayerDataStorage() {
        return this.playerDataStore;
    }

    @Override
    public StorageType getBackend() {
        return StorageType.SQL;
    }

    @Override
    @SneakyThrows
    public boolean configure(boolean onlyConnection) {
        try (Connection con = dataSource.getConnection()) {
            // Read before the early return, so both modes record whether batch updates can be
            // used.
            this.supportsBatchUpdates = con.getMetaData().supportsBatchUpdates();

            if (onlyConnection) {
                return true;
            }
        } catch (Exception e) {
            throw e;
        }

        playerDataStore.createTables();
        return true;
    }

    @Override
    public boolean disconnect() {
        dataSource.close();
        // Reports success by whether the pool now says it is closed.
        return dataSource.isClosed();
    }

    @Override
    public boolean isConnected() {
        return dataSource.isRunning();
    }

    @SneakyThrows
    public static SqlStorage create(StorageInfo settings, @Nullable String prefix) {
        final DatabaseDriver driver = settings.getType().getDriver();

        if (!driver.isLoaded())
            throw new IllegalStateException("Drivers not loaded");

        // make slf4j use its no-op fallback logger
        ReflectionUtil.findField(LoggerFactory.class, "INITIALIZATION_STATE")
            .set(null, ReflectionUtil.getFieldValue(LoggerFactory.class, "NOP_FALLBACK_INITIALIZATION", null));

        final String[] toAdd = {
            "allowMultiQueries=true",
        };
        final HikariConfig config = new HikariConfig();
        final Driver mysqlDriver;
        final String jdbcUrl;
        boolean isHotfix = false;

        // Adds each flag missing from the parameters, ignoring spaces: an empty value becomes
        // ?allowMultiQueries=true, ?useSSL=false becomes ?useSSL=false&allowMultiQueries=true, and
        // a value not starting with ? is replaced by ?allowMultiQueries=true. The caller's
        // StorageInfo is changed in place.
        for (final String flag : toAdd) {
            if (!settings.getParameters().replace(" ", "").contains(flag)) {
                if (!settings.getParameters().startsWith("?"))
                    settings.setParameters("?" + flag);
                else
                    settings.setParameters(settings.getParameters() + "&" + flag);
            }
        }

        config.setUsername(settings.getUsername());
        config.setPassword(settings.getPassword());
        // Connection attempts give up after 10 seconds; the pool keeps at least one idle
        // connection and at most 20, and the cachePrepStmts properties ask the driver to cache up
        // to 250 prepared statements of up to 2048 characters each.
        config.setConnectionTimeout(10000L);
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        config.setMinimumIdle(1);
        config.setMaximumPoolSize(20);

        // SQL Server takes its settings as semicolon-separated properties and does not use the
        // parameters string; other types append the parameters after the database, e.g. host db,
        // port 3306, database bw give jdbc:<name>://db:3306/bw?allowMultiQueries=true.
        if (settings.getType() == StatsUuidIndex.MICROSOFT_SQL) {
            jdbcUrl = "jdbc:" + settings.getType().getJdbcName() + "://"
                + settings.getHost() + ":" + settings.getPort()
                + ";database=" + settings.getDatabase()
                + ";encrypt=" + settings.isEncrypt()
                + ";integratedSecurity=" + settings.isIntegratedSecurity();
        } else {
            jdbcUrl = "jdbc:" + settings.getType().getJdbcName() + "://"
                + settings.getHost() + ":" + settings.getPort()
                + "/" + settings.getDatabase()
                + settings.getParameters();
        }

        String poolUrl = jdbcUrl;

        if (ConfigUtil.getJavaVersion() >= 9 && driver != null) {
            if (driver.isLoaded()) {
                isHotfix = true;
                Class.forName("de.ralvoria.bedwars.libraries.com.mysql.jdbc.Driver"); // we will convert it to the non-broke driver once the pool is initialized
                mysqlDriver = (Driver) driver.getDriverClass().newInstance();
                // The pool starts against a placeholder URL; an initialization fail timeout below
                // zero makes Hikari skip its first connection attempt, so nothing is opened before
                // the real driver is in place.
                poolUrl = "jdbc:mysql://" + settings.getHost() + ":1234/abc";
                config.setInitializationFailTimeout(-1L);
            } else {
                mysqlDriver = null;
                Logger.info("Module \"" + driver + "\" wasn't loaded, enabling SQL might failed (check for errors). Please try to reload/restart the plugin if that's the case");
            }
        } else {
            mysqlDriver = null;
            // Without the swap, Hikari loads the driver itself from the type's class name.
            config.setDriverClassName(settings.getType().getDriverName());
        }

        config.setJdbcUrl(poolUrl);

        final HikariDataSource src = new HikariDataSource(config);

        if (isHotfix) {
            // swap the placeholder driver and url for the real ones
            final HikariPool pool = (HikariPool) ReflectionUtil.getFieldValue(HikariDataSource.class, "pool", src);
            final ConcurrentBag bag = (ConcurrentBag) ReflectionUtil.getFieldValue(HikariPool.class, "connectionBag", pool);
            final DataSource rawDataSource = pool.getUnwrappedDataSource();

            // Only a DriverDataSource holds the driver and URL fields overwritten here.
            if (rawDataSource instanceof DriverDataSource) {
                ReflectionUtil.findField(DriverDataSource.class, "driver").set(rawDataSource, mysqlDriver);
                ReflectionUtil.findField(DriverDataSource.class, "jdbcUrl").set(rawDataSource, jdbcUrl);

                // Entries made before the swap are soft-evicted so replacements are created with
                // the real driver and URL; a copy is iterated because eviction changes the bag.
                for (final Object poolEntry : new ArrayList<>(bag.values()))
                    ReflectionUtil.findMethodByParamCount(HikariPool.class, "softEvictConnection", 3).invoke(pool, poolEntry, "Switching over", true);

                try {
                    config.setInitializationFailTimeout(1L); // checkFailFast
                    // Runs the pool's fail-fast check directly so an unreachable database is
                    // reported here.
                    ReflectionUtil.findDeclaredMethod(HikariPool.class, "checkFailFast").invoke(pool);
                } catch (final InvocationTargetException e) {
                    throw e;
                }
            }
        }

        //noinspection EmptyTryBlock
        try (final Connection con = src.getConnection()) {

        }

        return new SqlStorage(src, settings.getType(), prefix);
    }
}
