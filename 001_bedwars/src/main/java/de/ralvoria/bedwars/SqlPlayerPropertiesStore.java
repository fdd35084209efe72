/*
 * Loads and saves a player's key/value properties in the properties table. Loading runs under
 * runWithPlayerLock, reads every id/value row through readProperties into a new LeaderboardEntry,
 * and drops rows that LeaderboardEntry.validateEntry rejects. Saving turns the entry's non-empty
 * properties into one comma-separated string of key!Base64 pairs and writes it with one prepared
 * query per player, inside runWithRetry. The batch variant does the same for many entries, either
 * as one JDBC batch or as one write per entry.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.UUID;

import lombok.SneakyThrows;
import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

class SqlPlayerPropertiesStore extends SqlDatabaseBase implements StorageHandlers.DataStoreApi {

    SqlPlayerPropertiesStore(final SqlStorage connector) {
        super(connector);
    }

    @Override
    public void loadProperties(final UUID playerUUID, final DataLoadCallback<LeaderboardEntry> onData) {
        // runWithPlayerLock supplies readOnly; a load that is not read-only asks readProperties
        // for an entry with lockAfterRead set.
        this.runWithPlayerLock(playerUUID, readOnly -> {
            LeaderboardEntry result = null;
            boolean error = false;

            try (final Connection connection = getConnection()) {
                result = this.readProperties(playerUUID, connection, !readOnly);
            } catch (final Exception e) {
                logSqlError(e);
                error = true;
            } finally {
                // The second argument is true when loading failed or the load was not read-only.
                // After an error, result stays null.
                onData.onDataLoad(result, error || !readOnly);
            }
        });
    }

    @SneakyThrows
    LeaderboardEntry readProperties(final UUID playerUUID, final Connection connection, final boolean lockAfterRead) {
        final LeaderboardEntry result = new LeaderboardEntry(playerUUID, lockAfterRead);

        try (final PreparedStatement propertiesStatement = connection.prepareStatement(SqlQueries.PLAYER_PROPERTIES_GET.get("mbedwars_player_properties"))) {
            propertiesStatement.setString(1, playerUUID.toString());
            try (final ResultSet response = propertiesStatement.executeQuery()) {
                while (response.next()) {
                    final String key = response.getString("id");
                    final String value = response.getString("value");

                    // A non-null result from validateEntry marks the row invalid and skips it;
                    // valid rows are applied with INITIALIZATION as the cause.
                    if (LeaderboardEntry.validateEntry(key, value) != null)
                        continue;

                    result.set(key, value, AttributeChangeCause.INITIALIZATION);
                }
            }
        }

        return result;
    }

    @Override
    public void saveProperties(final LeaderboardEntry entry, final @Nullable Runnable callback) {
        this.runOnConnector(() -> {
            try (final Connection connection = getConnection()) {
                this.runWithRetry(() -> this.writeProperties(entry, connection));
            } catch (final Exception e) {
                logSqlError(e);
            } finally {
                // In finally, so the callback runs whether the write succeeded or failed.
                if (callback != null)
                    callback.run();
            }
        });
    }

    @SneakyThrows
    void writeProperties(final LeaderboardEntry entry, final Connection connection) {
        try (final PreparedStatement statement = connection.prepareStatement(SqlQueries.PLAYER_PROPERTIES_UPDATE.get("mbedwars_player_properties"))) {
            final String properties = this.serializeProperties(entry);
            statement.setString(1, entry.getPlayerUUID().toString());
            statement.setString(2, properties);
            statement.execute();
        }
    }

    /**
     * Drops properties with empty values and encodes the rest as UTF-8 Base64. For example, a=xy
     * and b= (empty) gives a!eHk=. Pairs follow the map's iteration order, joined by commas.
     */
    String serializeProperties(final LeaderboardEntry entry) {
        return String.join(",", entry.getProperties().entrySet().stream()
                .filter(e -> !e.getValue().isEmpty())
                .map(e -> e.getKey() + "!" + new String(Base64Coder.encode(e.getValue().getBytes(StandardCharsets.UTF_8))))
                .toArray(String[]::new));
    }

    @Override
    public void savePropertiesBatch(final Collection<LeaderboardEntry> entries, final @Nullable Runnable callback) {
        // With no entries, the callback runs at once on the calling thread and runOnConnector is
        // never used.
        if (entries.isEmpty()) {
            if (callback != null)
                callback.run();
            return;
        }

        this.runOnConnector(() -> {
            try (final Connection connection = getConnection()) {
                this.runWithRetry(() -> {
                    // When batching is on, all entries go out in one executeBatch; otherwise each
                    // entry goes through writeProperties on the same connection. Either way, the
                    // whole collection is the single unit handed to runWithRetry.
                    if (this.isBatchingEnabled()) {
                        try (final PreparedStatement statement = connection.prepareStatement(SqlQueries.PLAYER_PROPERTIES_UPDATE.get("mbedwars_player_properties"))) {
                            for (final LeaderboardEntry entry : entries) {
                                final String properties = this.serializeProperties(entry);
                                statement.setString(1, entry.getPlayerUUID().toString());
                                statement.setString(2, properties);
                                statement.addBatch();
                            }
                            statement.executeBatch();
                        }
                    } else {
                        for (final LeaderboardEntry entry : entries) {
                            this.writeProperties(entry, connection);
                        }
                    }
                });
            } catch (final Exception e) {
                logSqlError(e);
            } finally {
                // Runs whether the batch succeeded or failed, so callers get no error signal here.
                if (callback != null)
                    callback.run();
            }
        });
    }
}
