/*
 * Base class for storage backends, typed by the connector it wraps. It runs tasks through the
 * connector, asks RemoteAPI whether instant player-data syncing is active, and parses stored dates
 * in two formats. The nested interfaces declare what backends offer: listing, counting and purging
 * players, loading and saving stats with leaderboard queries, properties, and achievements.
 * Results are handed back through callbacks.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CloseableIterator;
import de.ralvoria.bedwars.tools.Either;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Getter
public abstract class StorageHandlers<Connector extends Storage> {

    /**
     * One SimpleDateFormat per thread, because that class is not thread-safe. Pattern is
     * month-day-year with a 24-hour time and an English locale.
     */
    @Deprecated
    protected final static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {

        protected SimpleDateFormat createDateFormat() {
            return new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.ENGLISH);
        }

        @Override
        protected SimpleDateFormat initialValue() {
            return createDateFormat();
        }
    };

    protected final Connector connector;

    /**
     * How the runnable is run is decided by the connector's execute method.
     */
    public void runOnConnector(Runnable runnable) {
        this.connector.execute(runnable);
    }

    protected boolean isInstantSyncActive() {
        return RemoteAPI.get().isInstantPlayerDataSyncingActive();
    }

    @Nullable
    protected OffsetDateTime parseDate(String str) {
        if (str == null)
            return null;

        try {
            return OffsetDateTime.parse(str);
        } catch (Exception e) {

            // fall back to the deprecated date format
            try {
                return dateFormat.get().parse(str)
                    .toInstant().atOffset(OffsetDateTime.now().getOffset());
            } catch (Exception e2) {
                // print both stack traces
                e.printStackTrace();
                e2.printStackTrace();
                return null;
            }
        }
    }

    public static interface GenericHandler {

        /**
         * The returned iterator is closeable, so callers must close it after iterating.
         */
        public CloseableIterator<UUID> iterateUuids();

        public void fetchCount(Consumer<Integer> onComplete);

        public void fetchUuidByName(String name, Consumer<Optional<UUID>> onComplete);

        public void removePlayer(UUID uuid);

        public void clearAll();

        public void setServerName(String serverName);

        /**
         * The three flags choose which data is reset; onComplete may be null and receives a
         * Boolean.
         */
        public void purgePlayer(UUID uuid,
                                boolean resetStats,
                                boolean resetAchievements,
                                boolean resetProperties,
                                @Nullable Consumer<Boolean> onComplete);

        /**
         * Same reset flags as purgePlayer, applied to all players; statSetIds and onComplete may
         * be null.
         */
        public void purgeAll(boolean resetStats,
                             boolean resetAchievements,
                             boolean resetProperties,
                             @Nullable Set<String> statSetIds,
                             @Nullable Consumer<Boolean> onComplete);
    }

    public static interface CacheStoreApi {

        /**
         * Players can be looked up by either UUID or name.
         */
        public void loadPlayer(Either<UUID, String> key, DataLoadCallback<PlayerStats2> callback);

        public void savePlayer(PlayerStats2 player, @Nullable Runnable onComplete);

        public void savePlayerBatch(Collection<PlayerStats2> player, @Nullable Runnable onComplete);

        /**
         * Returns entries between the from and to positions of the given stat set, each pairing
         * stats with properties.
         */
        public void fetchLeaderboard(PlayerStatSet type, int from, int to,
                                    Consumer<Map.Entry<PlayerStats2, LeaderboardEntry>[]> callback);

        public void fetchLeaderboardPosition(UUID uuid, PlayerStatSet type, Consumer<Integer> callback);
    }

    public static interface DataStoreApi {

        void loadProperties(UUID uuid, DataLoadCallback<LeaderboardEntry> callback);

        void saveProperties(LeaderboardEntry properties, @Nullable Runnable onComplete);

        void savePropertiesBatch(Collection<LeaderboardEntry> properties, @Nullable Runnable onComplete);
    }

    public static interface AchievementsHandler {

        void loadProfile(UUID uuid, DataLoadCallback<PlayerAchievements> callback);

        void saveProfile(PlayerAchievements profile, @Nullable Runnable onComplete);

        void saveProfileBatch(Collection<PlayerAchievements> profile, @Nullable Runnable onComplete);
    }

}
