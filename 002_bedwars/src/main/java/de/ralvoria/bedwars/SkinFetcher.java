/*
 * Finds a player's signed skin profile and caches it in the player's stored properties. For an
 * online player, the server's live profile is used and stored. Otherwise concurrent requests for
 * one UUID are merged so that only the first triggers loading. A stored copy is used while fresh,
 * and when it is not, the Mojang session server is queried (with a fallback host) on an async
 * thread. Results, including "not found", are written back with a timestamp. Queued callers get
 * the answer on the primary thread through `MainThread.wrapSync`.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class SkinFetcher {

	private static final long CACHE_DURATION_MILLIS = TimeUnit.DAYS.toMillis(3);

	/**
	 * Per UUID, the callbacks waiting for one shared load. Only accessed while holding `lock`.
	 */
	private final Map<UUID, Collection<Consumer<Optional<PlayerProfile>>>> pendingRequests = new HashMap<>();
	private final Object lock = new Object();

	/**
	 * Returns a profile only if the response arrives before `requestSkin` returns, as with an
	 * online player's live profile. Otherwise it returns null.
	 */
	@Nullable
	public PlayerProfile getSkin(Either<UUID, Player> either){
		final AtomicReference<PlayerProfile> result = new AtomicReference<>();

		requestSkin(either, skinData -> {
			if (skinData.isPresent())
				result.set(skinData.get());
		});

		return result.get();
	}

	public void requestSkin(Either<UUID, Player> either, Consumer<Optional<PlayerProfile>> onResponse){
		// When only a UUID is given and that player is offline, `player` is null and the
		// live-profile check is skipped.
		final Player player = either.hasRight() ? either.right() : Bukkit.getPlayer(either.left());
		final UUID uuid = either.hasLeft() ? either.left() : player.getUniqueId();

		if (player != null){
			// check local profile
			final PlayerProfile profile = VersionAdapter.getServerInfo().getProfile(player);

			if (profile != null){
				PlayerProperties.whenLoadedAsync(player, props -> {
					storeSkin(props, profile);
				});
				// This answer goes straight to the caller on the current thread, not through the
				// primary-thread wrapper.
				onResponse.accept(Optional.of(profile));
				return;
			}
		}

		// the first one to join the lock
		final AtomicBoolean isFirst = new AtomicBoolean();

		// synchronize requests to avoid duplicate requests for the same user
		synchronized (lock){
			// The first caller for a UUID creates the list and starts the load. Later callers only
			// append and share that result.
			pendingRequests.compute(uuid, (_uuid, list) -> {
				if (list == null){
					isFirst.set(true);

					list = new LinkedList<>();
				}

				list.add(MainThread.wrapSync(onResponse));
				return list;
			});
		}

		// branch to only make a request if we are the first
		if (isFirst.get()){
			loadSkin(uuid, skinData -> {
				final Collection<Consumer<Optional<PlayerProfile>>> list;

				synchronized (lock){
					// The list is removed under the lock before callbacks run, so requests after
					// this point start a new load. Callbacks run outside the lock.
					list = this.pendingRequests.remove(uuid);
				}

				list.forEach(callback -> callback.accept(skinData));
			});
		}
	}

	private static void loadSkin(UUID playerUuid, Consumer<Optional<PlayerProfile>> onResponse){
		PlayerProperties.loadThen(playerUuid, props -> {
			final Optional<Long> optLastTimeUpdated = props.getLong("bedwars:skin_texture_last_update");
			final boolean hasSkinData = optLastTimeUpdated.isPresent();
			// A missing timestamp counts as expired. With the 3-day duration, a skin stored 2 days
			// ago is still fresh.
			final boolean isExpired = hasSkinData ? System.currentTimeMillis() - optLastTimeUpdated.get() >= CACHE_DURATION_MILLIS: true;
			// try to use a cached version first
			final PlayerProfile presetSkinData = readStoredSkin(props);

			// if we are on offline mode, require valid UUID (this needs another api call further down!)
			if (presetSkinData != null && (!isExpired || Bukkit.getOnlineMode())){
				// In online mode a stored skin is used whatever its age. In offline mode it must
				// be fresh. A stored empty profile also counts as a hit.
				onResponse.accept(Optional.of(presetSkinData));
				return;
			}

			// otherwise fetch api
			fetchSkinAsync(props, presetSkinData, onResponse);
		});
	}

	private static void fetchSkinAsync(PlayerProperties props, @Nullable PlayerProfile presetSkinData, Consumer<Optional<PlayerProfile>> onResponse){
		// When tasks can't be scheduled, the cached profile, or null, is returned without any
		// network access.
		if (!MBedwars.getState().isTaskable()){
			onResponse.accept(Optional.ofNullable(presetSkinData));
			return;
		}

		// The `finally` below runs on every path, including early returns. It stores any found
		// profile and calls `onResponse` exactly once, falling back to the cached profile.
		Bukkit.getScheduler().runTaskAsynchronously(MBedwars.instance, () -> {
			PlayerProfile foundSkinData = null;

			try{
				final UUID playerUuid;

				// online mode?
				if (Bukkit.getOnlineMode()){
					// request skin texture with the given UUID
					playerUuid = props.getPlayerUUID();

				}else{
					// try to fetch uuid from username and then fetch skin texture
					final Either<UUID, Boolean> opt_online_uuid = lookupUuid(props);

					// error?
					if (!opt_online_uuid.hasLeft()){
						// was it a 404 error?
						if (opt_online_uuid.right())
							foundSkinData = PlayerProfile.empty();

						return;
					}

					playerUuid = opt_online_uuid.left();
				}

				// get skin texture from api
				ResponseData skinResponse = requestJson("https://sessionserver.mojang.com/session/minecraft/profile/" + playerUuid + "?unsigned=false",
														"https://mc-heads.net/minecraft/profile/" + playerUuid + "/signed");

				// Every URL failed or was rate-limited, so nothing is stored and the cached
				// profile is used.
				if (skinResponse == null)
					return;

				if (skinResponse.notFound){
					foundSkinData = PlayerProfile.empty();
					return;
				}

				// `unsigned=false` in the request makes the service include the signature read
				// below.
				final JsonObject json = BedwarsGlobals.gson.fromJson(skinResponse.body, JsonObject.class);

				if (json == null){
					// No information was received here
					foundSkinData = PlayerProfile.empty();
					return;
				}

				// find skin
				for (JsonElement _obj: json.getAsJsonArray("properties")){
					// A missing `properties` array or field throws and is caught below.
					// `foundSkinData` then stays null.
					final JsonObject obj = _obj.getAsJsonObject();

					if (!obj.get("name").getAsString().equals("textures"))
						continue;

					final String value = obj.get("value").getAsString(); // skin texture
					final String signature = obj.get("signature").getAsString();

					foundSkinData = new PlayerProfile(value.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8));
					break;
				}

				if (foundSkinData == null){
					// Object doesn't have the correct data
					foundSkinData = PlayerProfile.empty();
					return;
				}
			}catch(Exception e){
				ConsoleLogger.warn("Tried to fetch API for skin");
				e.printStackTrace();
			}finally{
				if (foundSkinData != null)
					storeSkin(props, foundSkinData);

				// just in case we (accidentally) returned before foundSkinData has been inited
				onResponse.accept(Optional.ofNullable(foundSkinData != null ? foundSkinData: presetSkinData));
			}
		});
	}

	private static void storeSkin(PlayerProperties props, PlayerProfile data){
		// Saved as strings and read back by `readStoredSkin`. The timestamp drives the expiry in
		// `loadSkin`.
		final JsonObject json = new JsonObject();
		json.addProperty("value", data.getValueString());
		json.addProperty("signature", data.getSignatureString());

		props.set("bedwars:skin_texture_last_update", System.currentTimeMillis());
		props.set("bedwars:skin_texture", json.toString());
	}

	@Nullable
	private static PlayerProfile readStoredSkin(PlayerProperties props){
		try{
			final Optional<String> value = props.get("bedwars:skin_texture");

			if (!value.isPresent())
				return null;

			// Malformed JSON or missing fields are printed and treated as no cache, which forces a
			// fetch.
			final JsonObject json = BedwarsGlobals.gson.fromJson(value.get(), JsonObject.class);
			return new PlayerProfile(json.get("value").getAsString().getBytes(StandardCharsets.UTF_8), json.get("signature").getAsString().getBytes(StandardCharsets.UTF_8));
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	private static Either<UUID, Boolean> lookupUuid(PlayerProperties props) throws Exception {
		// Left holds the account UUID. Right(true) means the name is unknown and gets cached as
		// empty. Right(false) is any other failure, which caches nothing.
		String playerName = props.get("bedwars:username").orElse(null);

		if (playerName == null)
			playerName = Bukkit.getOfflinePlayer(props.getPlayerUUID()).getName();

		if (playerName == null)
			return Either.right(false);

		final ResponseData uuidResponse = requestJson("https://api.mojang.com/users/profiles/minecraft/" + playerName,
													  "https://api.minetools.eu/uuid/" + playerName);

		if (uuidResponse == null)
			return Either.right(false);

		if (uuidResponse.notFound) // 404
			return Either.right(true);

		final JsonObject json = BedwarsGlobals.gson.fromJson(uuidResponse.body, JsonObject.class);

		// The `id` value is undashed, so it passes through `toDashedUuid` before parsing.
		if (json == null || !json.has("id") || json.get("id").isJsonNull())
			return Either.right(true); // uuid not found

		final String rawUuid = json.get("id").getAsString();
		final UUID onlineUuid = UUID.fromString(NumberUtil.toDashedUuid(rawUuid));

		return Either.left(onlineUuid);
	}

	@Nullable
	private static ResponseData requestJson(String... urls){
		// Tries each URL in order and moves to the next one when a request is rate-limited (429)
		// or fails. A 204 status, or a 404 (where `getInputStream` throws
		// `FileNotFoundException`), stops the loop with a not-found result. Returns null when
		// every URL fails.
		for (String _url: urls){
			HttpURLConnection connection = null;

			try{
				final URL url = new URL(_url);
				connection = (HttpURLConnection) url.openConnection();

				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setUseCaches(false);

				if (connection.getResponseCode() == 204)
					return new ResponseData(null, true); // not found

				if (connection.getResponseCode() == 429)
					continue; // too many requests

				try (InputStream input = connection.getInputStream()){
					return new ResponseData(new String(FileIO.readBytes(input, -1, true), StandardCharsets.UTF_8), false);
				}
			}catch(FileNotFoundException ignored){
				return new ResponseData(null, true); // not found
			}catch(Exception ignored){
				// fail to read
			}finally{
				if (connection != null)
					connection.disconnect();
			}
		}

		return null;
	}

	/**
	 * `body` is null when `notFound` is set.
	 */
	static class ResponseData {

		final String body;
		final boolean notFound;

		public ResponseData(String body, boolean notFound){
			this.body = body;
			this.notFound = notFound;
		}
	}
}
