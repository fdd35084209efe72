/*
 * Resolves player skins, with results delivered through callbacks. An online player's current skin
 * is used directly and cached. Otherwise, concurrent requests for the same UUID are merged into
 * one lookup. That lookup reads the skin cached in the player's leaderboard entry, and only
 * contacts skin web APIs asynchronously when the cache is missing or stale. Every fetched result,
 * including an empty skin for unknown players, is written back with a timestamp, and all waiting
 * callbacks receive it on the main thread.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Either;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.AllArgsConstructor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class SkinFetcher {

	/**
	 * 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms.
	 */
	private final static long SKIN_REFRESH_MS = (long) ((1000 * 60 * 60 * 24) * 3); // 3 day(s)

	/**
	 * Callbacks waiting per player UUID; an entry exists only while a lookup is running. Guarded
	 * by callbackLock.
	 */
	private final Map<UUID,Collection<Consumer<Optional<PlayerSkin>>>> pendingCallbacks = new HashMap<>();
	private final Object callbackLock = new Object();

	@Nullable
	public PlayerSkin getSkin(Either<UUID,Player> uuidOrPlayer) {
		final AtomicReference<PlayerSkin> value = new AtomicReference<>();

		this.fetchSkin(uuidOrPlayer, skinOpt -> {
			if (skinOpt.isPresent()) {
				value.set(skinOpt.get());
			}
		});

		return value.get();
	}

	public void fetchSkin(Either<UUID, Player> uuidOrPlayer, Consumer<Optional<PlayerSkin>> onFetch) {
		// A UUID without an online player gives null here, and the cache or API path is then used.
		final Player player = uuidOrPlayer.hasRight() ? uuidOrPlayer.right() : Bukkit.getPlayer(uuidOrPlayer.left());
		final UUID playerId = uuidOrPlayer.hasLeft() ? uuidOrPlayer.left() : player.getUniqueId();

		// An online player with a known skin is answered at once, and their cache entry is
		// refreshed as a side effect.
		if (player != null) {
			final PlayerSkin currentSkin = ServerVersion.getNms().getPlayerSkin(player);
			if (currentSkin != null) {
				LeaderboardEntry.loadAndAcquireForPlayer(player, e -> saveSkinCache(e, currentSkin));
				onFetch.accept(Optional.of(currentSkin));
				return;
			}
		}

		// only the first pending request for a player starts the lookup, later ones wait for its result
		final AtomicBoolean justPut = new AtomicBoolean();

		synchronized (callbackLock) {
			pendingCallbacks.compute(playerId, (uuid, consumers) -> {
				if(consumers == null){
					justPut.set(true);
					consumers = new LinkedList<>();
				}

				// Each callback is wrapped so it runs on the main thread, even when the result
				// arrives on an async thread.
				consumers.add(Scheduler.wrapOnMainThread(onFetch));
				return consumers;
			});
		}

		// Only the request that created the list starts loading; requests made meanwhile just join
		// the list.
		if(justPut.get()) {
			SkinFetcher.loadCachedSkin(playerId, fetchedSkin -> {
				final Collection<Consumer<Optional<PlayerSkin>>> callbacks;
				synchronized (callbackLock) {
					// Removing the list under the lock ends merging, so a request arriving
					// afterwards starts a fresh lookup.
					callbacks = pendingCallbacks.remove(playerId);
				}

				callbacks.forEach(consumer -> consumer.accept(fetchedSkin));
			});
		}
	}

	private static void loadCachedSkin(UUID playerId, Consumer<Optional<PlayerSkin>> callback) {
		LeaderboardEntry.loadAndAcquire(playerId, e -> {
			final Optional<Long> lastUpdateOpt = e.get("bedwars:skin_texture_last_update")
					.filter(NumberFormatter::isLong)
					.map(Long::parseLong);
			// A missing or non-numeric timestamp counts as Long.MAX_VALUE ms old, so it is never
			// up to date.
			final long msSinceLastUpdate = lastUpdateOpt.isPresent() ? System.currentTimeMillis() - lastUpdateOpt.get() : Long.MAX_VALUE;
			// For example, a cache written 2 days ago is 172,800,000 ms old, which is under
			// 259,200,000, so it is up to date.
			final boolean isUpToDate = msSinceLastUpdate < SKIN_REFRESH_MS;

			final PlayerSkin cachedSkin = readSkinCache(e);
			// re-use the cached skin if it's up to date or the server runs in online mode
			if (cachedSkin != null && (isUpToDate || Bukkit.getOnlineMode())) {
				callback.accept(Optional.of(cachedSkin));
				return;
			}

			requestSkinFromApi(e, cachedSkin, callback);
		});
	}

	private static void requestSkinFromApi(LeaderboardEntry entry, @Nullable PlayerSkin cache, Consumer<Optional<PlayerSkin>> callback) {
		// When tasks cannot be scheduled, the cached skin (possibly none) is returned without any
		// request.
		if (!MBedwars.getState().isTaskable()) {
			callback.accept(Optional.ofNullable(cache));
			return;
		}

		// Network calls run off the main thread; the finally block always delivers exactly one
		// result to the callback.
		Bukkit.getScheduler().runTaskAsynchronously(MBedwars.instance, () -> {
			PlayerSkin skin = null;

			try {
				UUID apiPlayerId = null;

				if (Bukkit.getOnlineMode()) {
					apiPlayerId = entry.getPlayerUUID();
				} else { // offline mode: resolve the UUID by the player's name
					// Left is the resolved UUID. right(true) means the player is known not to
					// exist, and an empty skin is cached. right(false) means the lookup failed,
					// and the old cache is returned unsaved. The return still runs the finally
					// block.
					Either<UUID, Boolean> result = lookupUUIDByName(entry);

					if (result.hasLeft()) {
						apiPlayerId = result.left();
					} else {
						if (result.right()) {
							skin = PlayerSkin.empty();
						}
						return;
					}
				}

				final String profileSession = "https://sessionserver.mojang.com/session/minecraft/profile/" + apiPlayerId + "?unsigned=false";
				final String profileApi = "https://mc-heads.net/minecraft/profile/" + apiPlayerId + "/signed";

				// The session server is tried first, and the second service only if the first is
				// rate-limited or fails.
				final SkinResponse response = requestFirstResponse(profileSession, profileApi);
				// A null skin here means nothing is saved and the old cache, if any, is passed on.
				if (response == null) { // API error
					return;
				}

				// The API reported no data, so an empty skin is stored; the cache is then up to
				// date for the refresh window.
				if (response.noData) {
					skin = PlayerSkin.empty();
					return;
				}

				final JsonObject skinData = ConfigUtil.GSON.fromJson(response.body, JsonObject.class);

				if (skinData == null) {
					skin = PlayerSkin.empty(); // skin not found
					return;
				}

				final JsonArray properties = skinData.getAsJsonArray("properties");

				// Uses the first property named "textures"; its value and signature form the skin.
				for (JsonElement rawProperty : properties) {
					final JsonObject property = rawProperty.getAsJsonObject();

					if (property.get("name").getAsString().equals("textures")) {
						final String skinTexture = property.get("value").getAsString();
						final String signature = property.get("signature").getAsString();

						skin = new PlayerSkin(skinTexture, signature);
						break;
					}
				}

				if (skin == null) { // skin not found
					skin = PlayerSkin.empty();
				}

			} catch (Exception e) {
				Logger.info("Tried to fetch API for skin");
				e.printStackTrace();
			} finally {
				// Found and empty skins are saved with a fresh timestamp. The callback gets the
				// fetched skin or, failing that, the previous cache.
				if (skin != null) {
					saveSkinCache(entry, skin);
				}
				callback.accept(Optional.ofNullable(skin != null ? skin : cache));
			}
		});
	}

	@AllArgsConstructor
	static class SkinResponse {

		/**
		 * Response body, or null when noData is set.
		 */
		final String body;
		/**
		 * True when the service answered that it has nothing for this input.
		 */
		final boolean noData;

	}

	/**
	 * Stores the skin as JSON with value and signature, alongside the write time in epoch
	 * milliseconds that loadCachedSkin compares against the refresh window.
	 */
	private static void saveSkinCache(LeaderboardEntry entry, PlayerSkin skin) {
		final JsonObject json = new JsonObject();
		json.addProperty("value", skin.getValue());
		json.addProperty("signature", skin.getSignature());

		entry.set("bedwars:skin_texture_last_update", String.valueOf(System.currentTimeMillis()));
		entry.set("bedwars:skin_texture", json.toString());
	}

	@Nullable
	private static PlayerSkin readSkinCache(LeaderboardEntry entry) {
		try {
			final Optional<String> skinTextureOpt = entry.get("bedwars:skin_texture");
			if(!skinTextureOpt.isPresent()){
				return null;
			}

			JsonObject json = ConfigUtil.GSON.fromJson(skinTextureOpt.get(), JsonObject.class);

			return new PlayerSkin(json.get("value").getAsString(), json.get("signature").getAsString());
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Looks up a Mojang UUID by name, using the stored username first and then the server's
	 * offline-player name.
	 */
	private static Either<UUID, Boolean> lookupUUIDByName(LeaderboardEntry entry) {
		// get the stored name, falling back to the offline player's name
		String playerName = entry.get("bedwars:username").orElse(null);

		if (playerName == null) {
			final OfflinePlayer player = Bukkit.getOfflinePlayer(entry.getPlayerUUID());
			playerName = player.getName();
		}

		// Without any name no request can be made, so this counts as a failed lookup rather than a
		// missing player.
		if (playerName == null) {
			return Either.right(false);
		}

		SkinResponse response = SkinFetcher.requestFirstResponse(
				"https://api.mojang.com/users/profiles/minecraft/" + playerName,
				"https://api.minetools.eu/uuid/" + playerName
		);

		if (response == null) {
			return Either.right(false);
		}

		if (response.noData) {
			return Either.right(true);
		}

		final JsonObject json = ConfigUtil.GSON.fromJson(response.body, JsonObject.class);

		// A body without a usable "id" is treated as a player that does not exist.
		if ((json == null) || !json.has("id") || json.get("id").isJsonNull()) {
			return Either.right(true);
		}

		final String idStr = json.get("id").getAsString();

		// UUID.fromString needs the dashed form, so the id is converted before parsing.
		return Either.left(UUID.fromString(NumberFormatter.toDashedUuid(idStr)));
	}

	@Nullable
	private static SkinResponse requestFirstResponse(String... urls) {
		for (String url: urls) {
			HttpURLConnection con = null;

			try {
				con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				con.setUseCaches(false);

				if (con.getResponseCode() == 204) { // 204 is code for API not having data for given user/input.
					return new SkinResponse(null, true);
				}

				if (con.getResponseCode() == 429) { // rate limit
					continue; // try next service
				}

				// The whole body is read and decoded as UTF-8.
				try (InputStream inputStream = con.getInputStream()) {
					return new SkinResponse(new String(IOUtil.readBytes(inputStream, -1, true), StandardCharsets.UTF_8), false);
				}
			} catch (FileNotFoundException e) {
				return new SkinResponse(null, true);
			} catch (Exception e) {
				// try next service
			} finally {
				// The connection is dropped after each attempt, whatever its outcome.
				if (con != null) {
					con.disconnect();
				}
			}
		}

		return null;
	}
}
