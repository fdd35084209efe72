/*
 * Loads and saves a player's string properties in the mbedwars_player_properties SQL table.
 * Loading goes through checkLock, whose lock mode decides whether the PlayerProperties object is
 * read-only. It then reads every id/value row and keeps only the entries that
 * PlayerProperties.validateEntry accepts. Saving turns all stored keys into one comma-separated
 * string of key!Base64 pairs and writes it with one update per player. The updates run alone, as
 * one JDBC batch or one by one, depending on the storage type. Each public method reports through
 * its callback, also after a failure.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.UUID;

import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

class PlayerPropertiesSqlStorage extends AbstractSqlStorage implements StorageHandler.PropertiesStore {

    PlayerPropertiesSqlStorage(SqlDataStorage storage) {
        super(storage);
    }

    @Override
    public void loadProperties(UUID playerUUID, DataLoadCallback<PlayerProperties> callback) {
        // checkLock supplies the lock mode; a load without the lock (lockMode false) creates the
        // properties with readOnly true.
        checkLock(playerUUID, lockMode -> {
            PlayerProperties properties = null;

            try (Connection con = getConnection()) {
                properties = readPlayerProperties(playerUUID, con, !lockMode);
            } catch (final Exception e) {
                handleError(e);
                return;
            } finally {
                // Runs in finally, so the callback fires even when the read failed, then with null
                // properties, after handleError has reported the exception.
                callback.onDataLoad(properties, lockMode);
            }
        });
    }

    PlayerProperties readPlayerProperties(UUID playerUUId, Connection con, boolean readOnly) throws Exception {
        final PlayerProperties properties = new PlayerProperties(playerUUId, readOnly);

        try (PreparedStatement st = con.prepareStatement(SqlQuery.PLAYER_PROPERTIES_GET.get("mbedwars_player_properties"))) {
            st.setString(1, playerUUId.toString());

            try (ResultSet rs = st.executeQuery()) {
                while(rs.next()) {
                    final String id = rs.getString("id"), value = rs.getString("value");

                    // A non-null result from validateEntry rejects the row, which is skipped so
                    // one bad row does not abort the whole load.
                    if(PlayerProperties.validateEntry(id, value) != null)
                        continue;

                    properties.set(id, value, AttributeChangeCause.INITIALIZATION);
                }
            }
        }

        return properties;
    }

    @Override
    public void saveProperties(PlayerProperties properties, @Nullable Runnable callback) {
        runAsync(() -> {

            try (Connection con = getConnection()) {
                writePlayerProperties(properties, con);
                // evictConnection runs only after a successful write; a failed write jumps
                // straight to handleError.
                evictConnection(con);
            } catch (final Exception e) {
                handleError(e);
                return;
            } finally {
                if(callback != null)
                    callback.run();
            }
        });
    }

    void writePlayerProperties(PlayerProperties properties, Connection con) throws Exception {
        try (PreparedStatement st = con.prepareStatement(SqlQuery.PLAYER_PROPERTIES_UPDATE.get("mbedwars_player_properties"))) {
            st.setString(1, properties.getPlayerUUID().toString());
            st.setString(2, serializeProperties(properties));
            st.execute();
        }
    }

    /**
     * Each stored key becomes key!Base64(UTF-8 value), and the pairs are joined with commas, e.g.
     * value ab under bedwars:username gives bedwars:username!YWI=. Base64 keeps commas or ! inside
     * values from breaking the format. The Optional is read with get(), so every key from
     * getStoredKeys is expected to have a value.
     */
    String serializeProperties(PlayerProperties properties) {
        return String.join(",", properties.getStoredKeys().stream()
                .map(key -> key + '!' + new String(Base64Coder.encode(properties.get(key).get().getBytes(StandardCharsets.UTF_8))))
                .toArray(String[]::new));
    }

    @Override
    public void saveAllProperties(Collection<PlayerProperties> allProperties, @Nullable Runnable callback) {
        // An empty collection skips the async task and the database but still runs the callback,
        // synchronously on the caller's thread.
        if(allProperties.isEmpty()) {
            if(callback != null)
                callback.run();

            return;
        }

        runAsync(() -> {
            // Every storage type except MARIADB sends all updates as one JDBC batch; MARIADB
            // writes each player with its own statement through writePlayerProperties.
            final boolean batchProcessing = getStorageType() != StatsUuidIndex.MARIADB;

            try (Connection con = getConnection()) {
                if(batchProcessing) {
                    try (PreparedStatement st = con.prepareStatement(SqlQuery.PLAYER_PROPERTIES_UPDATE.get("mbedwars_player_properties"))) {
                        for(PlayerProperties properties: allProperties) {
                            st.setString(1, properties.getPlayerUUID().toString());
                            st.setString(2, serializeProperties(properties));
                            st.addBatch();
                        }

                        st.executeBatch();
                    }
                } else {
                    for(PlayerProperties properties: allProperties)
                        writePlayerProperties(properties, con);
                }

                evictConnection(con);
            } catch (final Exception e) {
                handleError(e);
                return;
            } finally {
                if(callback != null)
                    callback.run();
            }
        });
    }
}
