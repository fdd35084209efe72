/*
 * Stores each player's stat values in the "stats" subdocument of the player data collection and
 * ranks players by a chosen stat. A load finds the player's document, then findWithRank ranks
 * every document that has the sort stat and attaches the player's rank, or an estimate when the
 * player lacks that stat; fromDocument turns the result into a PlayerStats2. Saves run the stats
 * through toUpdate and upsert them by uuid, one at a time or in a single bulk write.
 * createdIndexes is shared by findWithRank and fetchLeaderboard, so each stat path's partial index
 * is requested once per handler. The public methods call their callbacks from finally blocks, so
 * exceptions caught inside still reach the caller.
 */
package de.ralvoria.bedwars.storage.mongodb;

import de.ralvoria.bedwars.api.player.AttributeChangeCause;
import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.Config2;
import de.ralvoria.bedwars.LeaderboardEntry;
import de.ralvoria.bedwars.PlayerStats2;
import de.ralvoria.bedwars.StorageHandlers;
import de.ralvoria.bedwars.DataLoadCallback;
import de.ralvoria.bedwars.ConfigUtil;
import de.ralvoria.bedwars.libraries.com.mongodb.BasicDBObject;
import de.ralvoria.bedwars.libraries.com.mongodb.client.MongoCursor;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Facet;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.IndexOptions;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.Indexes;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOneModel;
import de.ralvoria.bedwars.libraries.com.mongodb.client.model.UpdateOptions;
import de.ralvoria.bedwars.libraries.org.bson.Document;
import de.ralvoria.bedwars.libraries.org.bson.conversions.Bson;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.Registries;
import de.ralvoria.bedwars.tools.Either;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static de.ralvoria.bedwars.libraries.com.mongodb.client.model.Aggregates.count;
import static de.ralvoria.bedwars.libraries.com.mongodb.client.model.Aggregates.facet;
import static de.ralvoria.bedwars.libraries.com.mongodb.client.model.Aggregates.limit;
import static de.ralvoria.bedwars.libraries.com.mongodb.client.model.Aggregates.match;
import static de.ralvoria.bedwars.libraries.com.mongodb.client.model.Aggregates.project;
import static de.ralvoria.bedwars.libraries.com.mongodb.client.model.Aggregates.setWindowFields;
import static de.ralvoria.bedwars.libraries.com.mongodb.client.model.Filters.eq;
import static de.ralvoria.bedwars.libraries.com.mongodb.client.model.Filters.exists;
import static de.ralvoria.bedwars.libraries.com.mongodb.client.model.Projections.include;
import static de.ralvoria.bedwars.libraries.com.mongodb.client.model.Sorts.descending;
import static de.ralvoria.bedwars.libraries.com.mongodb.client.model.Updates.combine;
import static de.ralvoria.bedwars.libraries.com.mongodb.client.model.Updates.set;
import static de.ralvoria.bedwars.libraries.com.mongodb.client.model.WindowOutputFields.rank;

class MongoDBHandlerStats extends AbstractMongoDBHandler implements StorageHandlers.CacheStoreApi {

	/**
	 * Holds the stat paths for which ensureIndex has already issued createIndex. Nothing removes
	 * entries, so each path is requested at most once for this handler's lifetime.
	 */
	private final Set<String> createdIndexes = new HashSet<>(); // cache-variable

	MongoDBHandlerStats(MongoDBStorage main){
		super(main);
	}

	@Override
	public void loadPlayer(Either<UUID, String> playerIdentifier, DataLoadCallback<PlayerStats2> callback){
		// The flag is whether this server may write the stats; without it the loaded object is
		// read-only, and the callback is told it is read-only then or on failure.
		final Consumer<Boolean> load = online -> {
			PlayerStats2 stats = null;
			boolean failed = false;

			try{
				UUID uuid = null;
				Bson filter = null;
				Document result = null;

				// UUID lookups match the stored "uuid" string. Name lookups match the username
				// property, which leaves uuid null so that fromDocument reads the UUID from the
				// document.
				if(playerIdentifier.hasLeft()){
					uuid = playerIdentifier.left();
					filter = eq("uuid", uuid.toString());
				}else
					filter = eq("properties.bedwars:username", playerIdentifier.right());

				// load using the filter and get their estimated rank back
				result = findWithRank(filter, Config2.ranking_sortation);

				// For an unknown UUID, a fresh empty stats object is ranked one past the estimated
				// document count (500 documents gives rank 501). For an unknown username, stats
				// stays null.
				if(result == null){
					if(uuid != null){
						stats = new PlayerStats2(uuid, !online);
						stats.set("bedwars:cache_rank", getCollection().estimatedDocumentCount() + 1L, AttributeChangeCause.INITIALIZATION);
					}

				}else{
					stats = fromDocument(result, uuid, !online);

					stats.set(
							"bedwars:cache_rank", result.getInteger("rank"),
							AttributeChangeCause.INITIALIZATION);
				}
			}catch(Throwable e){
				e.printStackTrace();
				failed = true;
			}finally{
				// A failed load or an unknown username passes null stats. The object is reported
				// read-only when the load failed or the server may not write.
				callback.onDataLoad(stats, failed || !online);
			}
		};

		// Only UUID lookups go through the cache; username lookups always load read-only on an
		// async task.
		if(playerIdentifier.hasLeft())
			this.acquireLock(playerIdentifier.left(), load);
		else
			this.runOnConnector(() -> load.accept(false));
	}

	/**
	 * A null uuid is parsed from the document's "uuid" field. Each key of the "stats" subdocument
	 * is set with the INITIALIZATION cause, and a document without "stats" yields an empty object.
	 */
	PlayerStats2 fromDocument(Document document, @Nullable UUID uuid, boolean readOnly){
		if(uuid == null)
			uuid = UUID.fromString(document.getString("uuid"));

		final Document statsDoc = document.get("stats", Document.class);
		final PlayerStats2 stats = new PlayerStats2(uuid, readOnly);

		if(statsDoc == null)
			return stats;

		for(String id : statsDoc.keySet())
			stats.set(id, statsDoc.get(id, Number.class), AttributeChangeCause.INITIALIZATION);

		return stats;
	}

	/**
	 * Returns null only when no document matches the filter. Otherwise the matched document comes
	 * back with a "rank" field, either its real rank or an estimate.
	 */
	@Nullable
	private Document findWithRank(Bson filter, PlayerStatSet sortation){
		final Document user = getCollection()
				.find(filter)
				.first();

		if(user == null)
			return null;

		// The aggregation only considers documents that have this path. The "count" facet counts
		// them. The "user" facet ranks them in descending order with $rank, where ties share a
		// rank and the next rank is skipped, and then keeps the first document that matches the
		// filter.
		final String attPath = "stats." + sortation.getId();

		// make sure there is an index
		ensureIndex(attPath);

		// calculate
		final Document result = getCollection()
				.aggregate(Arrays.asList(
						// pre-filter
						match(exists(attPath)),
						// rank calculation
						facet(
								new Facet("count",
										count()),
								new Facet("user",
										setWindowFields(null,
												descending(attPath),
												rank("rank")),
										match(filter),
										limit(1),
										project(include("rank"))))))
				.first();

		// was the user found?
		{
			final List<Document> list = result.getList("user", Document.class);

			if(list != null && ! list.isEmpty()){
				// The user has the stat, so the window rank is copied into the document found by
				// the first query.
				user.put("rank", list.get(0).get("rank"));
				return user;
			}
		}

		// the user isn't found. calculate their estimated rank
		{
			final List<Document> list = result.getList("count", Document.class);
			int estimatedRank;

			// $count emits no document when its input is empty, which makes the list empty.
			// Otherwise, if 40 documents have the stat and this player does not, the estimate is
			// 41.
			if(list == null || list.isEmpty()) // rank will be 1 at this point
				estimatedRank = 1;
			else
				estimatedRank = list.get(0).getInteger("count") + 1; // add 1 because this player hasn't played any yet

			user.put("rank", estimatedRank);
			return user;
		}
	}

	/**
	 * Set.add returns false for a path that is already present, so createIndex runs only on the
	 * first call. The partial filter matches the exists(attPath) condition the queries use.
	 */
	private void ensureIndex(String attPath){
		/* We utilize partial indexes to make efficient leaderboards
		 * Before we do ANY query on this stat, we make sure the index exists
		 * This code will ensure this
		 */
		if(! this.createdIndexes.add(attPath)) // indicates it already exists
			return;

		this.getCollection()
			.createIndex(
					Indexes.descending(attPath),
					new IndexOptions().partialFilterExpression(exists(attPath)));
	}

	/**
	 * Starts from the raw values and overlays every registered stat set's computed value when it
	 * is non-zero. It then drops INTERNAL_KEYS and builds one single-key document per stat.
	 * savePlayer puts the combined result under "stats" with $set, which replaces the stored
	 * subdocument, so zero stats disappear from storage.
	 */
	private Bson toUpdate(PlayerStats2 stats){
		final Map<String, Number> map = new HashMap<>(stats.getValues());

		// reinsert all stats
		for(PlayerStatSet s: Registries.statSets.getValues()){
			final Number val = s.getValue(stats);

			if(! ConfigUtil.isZero(val))
				map.put(s.getId(), val);
		}

		// remove reserved keys
		map.keySet().removeAll(PlayerStats2.INTERNAL_KEYS);

		// create update obj
		final List<Bson> updates = new ArrayList<>(map.size());

		for(Map.Entry<String, Number> entry: map.entrySet()){
			Number val = entry.getValue();

			// auto-optimize stats
			if(! val.getClass().getName().startsWith("java")){ // not a default-implementation
				// Number types outside the java packages are normalized: 3.0 becomes 3L and 2.5
				// stays the double 2.5.
				if((val.doubleValue() % 1) == 0) // check if it has decimals
					val = val.longValue();
				else
					val = val.doubleValue();
			}

			if(val.doubleValue() == 0) // it's 0, don't send this to mongodb, might be a useless upload
				continue;

			updates.add(new BasicDBObject(entry.getKey(), val));
		}

		return combine(updates);
	}

	@Override
	public void savePlayer(PlayerStats2 stats, @Nullable Runnable callback){
		this.runOnConnector(() -> {
			try{
				final Bson update = toUpdate(stats);

				// update collection
				this.getCollection().updateOne(
						eq("uuid", stats.getPlayerUUID().toString()),
						set("stats", update),
						new UpdateOptions().upsert(true));

			}catch(Throwable e){
				e.printStackTrace();
			}finally{
				if(callback != null)
					callback.run();
			}
		});
	}

	@Override
	public void savePlayerBatch(Collection<PlayerStats2> listStats, @Nullable Runnable callback){
		// An empty batch runs the callback at once on the caller's thread, without scheduling any
		// connector task.
		if(listStats.isEmpty()){
			if(callback != null)
				callback.run();

			return;
		}

		this.runOnConnector(() -> {
			try{
				final List<UpdateOneModel<Document>> updateOps = listStats.stream()
						.map(stats -> {
							final Bson update = toUpdate(stats);

							return new UpdateOneModel<Document>(
									eq("uuid", stats.getPlayerUUID().toString()),
									set("stats", update),
									new UpdateOptions().upsert(true));
						})
						.collect(Collectors.toList());

				// Every upsert goes in one bulkWrite call. A failure is only printed, and the
				// callback still runs.
				this.getCollection().bulkWrite(updateOps);
			}catch(Throwable e){
				e.printStackTrace();
			}finally{
				if(callback != null)
					callback.run();
			}
		});
	}

	/**
	 * The array always has length size. Slots after the last returned document stay null, and
	 * after an exception every slot is null.
	 */
	@Override
	public void fetchLeaderboard(PlayerStatSet sortation, int offset, int size, Consumer<Map.Entry<PlayerStats2, LeaderboardEntry>[]> callback){
		this.runOnConnector(() -> {
			if(size == 0){
				callback.accept(new Map.Entry[0]);
				return;
			}

			final Map.Entry<PlayerStats2, LeaderboardEntry>[] results = new Map.Entry[size];

			final String attPath = "stats." + sortation.getId();

			try{
				// make sure there is an index
				ensureIndex(attPath);

				// load top players
				final MongoCursor<Document> cursor = getCollection()
						.find()
						.filter(exists(attPath))
						.sort(descending(attPath))
						.skip(offset)
						.limit(size)
						.iterator();

				for(int i = 0; i < size; i++){
					if(! cursor.hasNext())
						break;

					final Document document = cursor.next();

					// Leaderboard entries are read-only whenever isInstantSyncActive() returns
					// false.
					final PlayerStats2 stats = fromDocument(document, null, ! isInstantSyncActive());
					final LeaderboardEntry entry = connector.getPropertiesHandler().parseProperties(document, null, ! isInstantSyncActive());

					// The rank is the position in the sorted page, so ties get distinct
					// consecutive ranks, unlike findWithRank. With offset 10, the first entry is
					// rank 11.
					stats.set(
							"bedwars:cache_rank", i + offset + 1,
							AttributeChangeCause.INITIALIZATION);

					results[i] = new AbstractMap.SimpleEntry<>(stats, entry);
				}

				cursor.close();
			}catch(Throwable e){
				e.printStackTrace();
				Arrays.fill(results, null);
			}finally{
				callback.accept(results);
			}
		});
	}

	@Override
	public void fetchLeaderboardPosition(UUID uuid, PlayerStatSet sortation, Consumer<Integer> callback){
		this.runOnConnector(() -> {
			// Stays -1 only when an exception is caught. A missing player gets the estimated
			// document count plus one, the same fallback loadPlayer uses.
			int position = -1;

			try{
				final Document document = findWithRank(eq("uuid", uuid.toString()), sortation);

				if(document != null)
					position = document.getInteger("rank");
				else
					position = (int) getCollection().estimatedDocumentCount() + 1;
			}catch(Throwable e){
				e.printStackTrace();
			}finally{
				callback.accept(position);
			}
		});
	}
}
