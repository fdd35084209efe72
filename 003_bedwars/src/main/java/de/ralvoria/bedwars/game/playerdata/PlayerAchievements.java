/*
 * Keeps the achievements one player has earned, each mapped to the date it was earned, and a dirty
 * flag telling whether that map has changes storage has not yet received. Instances live in
 * GameRegistry.playerAchievements. loadAsync puts them there and merges concurrent loads for the
 * same player, so storage is asked once and every waiting callback gets the same instance. earn,
 * remove and setEarnDate set the flag. save and saveAll clear it before handing the object to
 * BedwarsUtil.storage.
 */
package de.ralvoria.bedwars.game.playerdata;

import de.ralvoria.bedwars.SoundEffects;
import de.ralvoria.bedwars.GameRegistry;
import de.ralvoria.bedwars.api.event.player.PlayerEarnAchievementEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.api.player.PlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.Synchronizer;
import de.ralvoria.bedwars.util.BedwarsUtil;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class PlayerAchievements implements de.ralvoria.bedwars.api.player.PlayerAchievements {

	/**
	 * Callbacks waiting per player while a load is running. A key being present means a load has
	 * already been started for that player.
	 */
	private static Map<UUID, Queue<Consumer<PlayerAchievements>>> pendingLoads = new ConcurrentHashMap<>();

	private final UUID playerId;
	/**
	 * Keyed by achievement id. Having the key is what counts as earned.
	 */
	private Map<String, /* date */ Date> earnDates;

	/**
	 * Cleared when a save is handed to storage, not when that save completes.
	 */
	private boolean dirty;

	public PlayerAchievements(UUID playerId){
		this.dirty = false;
		this.playerId = playerId;
		this.earnDates = new HashMap<>();
	}

	@Override
	public boolean has(PlayerAchievement achievement){
		return earnDates.containsKey(achievement.getId());
	}

	@Override
	public boolean earn(PlayerAchievement achievement, boolean silent){
		return earnAchievement(achievement.getId(), silent);
	}

	/**
	 * Returns false for an id that was already earned, with nothing else done. If not silent and
	 * the player is online, a cancelled event also makes it return false.
	 */
	public boolean earnAchievement(String achievementId, boolean silent){
		validateId(achievementId);

		// putIfAbsent checks and stores in one step, so a duplicate keeps its first date.
		if(earnDates.putIfAbsent(achievementId, new Date()) != null)
			return false;

		dirty = true;

		if(!silent){
			final PlayerAchievement achievement = GameRegistry.achievementRegistry.find(achievementId).orElse(null);

			// An id the registry does not know is still recorded, but gets no event, sound or
			// message.
			if(achievement == null)
				return true;

			// ONLINE?
			final Player player = EntityUtil.getPlayer(playerId);

			if(player != null && player.isOnline()){
				// call event
				final PlayerEarnAchievementEvent event = new PlayerEarnAchievementEvent(player, achievement, this);
				Bukkit.getPluginManager().callEvent(event);

				// The entry stays recorded and dirty here; only the return value changes and the
				// sound and message are skipped.
				if(event.isCancelled())
					return false;

				// play sound
				SoundEffects.ACHIEVEMENT_GET.play(player);

				// send message
				for(String message : ConfigValue.earnachievement_message){
					BedwarsUtil.sendMessage(
							player,
							MessageBuilder.fromString(message)
								.placeholder("name", achievement.getName(player))
								.placeholder("description", achievement.getDescription(player))
					);
				}
			}

			// give 'obtain all achievements' achievement
			if(earnDates.size() >= GameRegistry.achievementRegistry.size())
				earn(DefaultPlayerAchievement.OBTAIN_EVERY_ACHIEVEMENT);
		}

		return true;
	}

	@Override
	public boolean remove(PlayerAchievement achievement){
		return remove(achievement.getId());
	}

	public boolean remove(String achievementId){
		// Removing an id that was never earned returns false and leaves dirty as it was.
		final boolean success = earnDates.remove(achievementId) != null;

		if(success)
			dirty = true;

		return success;
	}

	@Override
	public Date getEarnDate(PlayerAchievement achievement){
		return earnDates.get(achievement.getId());
	}

	public Date getEarnDateById(String achievementId){
		return earnDates.get(achievementId);
	}

	@Override
	public boolean setEarnDate(PlayerAchievement achievement, Date date){
		return setEarnDateById(achievement.getId(), date);
	}

	/**
	 * Only replaces an existing date. An id not yet earned stays absent and false is returned.
	 * dirty is set only if the new date differs from the old one.
	 */
	public boolean setEarnDateById(String achievementId, Date date){
		Validate.notNull(date, "date is null");

		// A holder object, because the lambda cannot assign a local variable.
		final AtomicBoolean containedAchievement = new AtomicBoolean(false);

		earnDates.computeIfPresent(achievementId, (id, oldDate) -> {
			if(!oldDate.equals(date))
				dirty = true;

			containedAchievement.set(true);
			return date;
		});

		return containedAchievement.get();
	}

	@Override
	public Set<String> getEarnedIds(){
		// A read-only view of the live key set, so later earn and remove calls show through it.
		return Collections.unmodifiableSet(earnDates.keySet());
	}

	@Override
	public void save(@Nullable Runnable callback){
		// The flag is cleared before storage is called, so a change made during the write sets it
		// again and is saved the next time.
		if(!dirty)
			return;

		this.dirty = false;

		BedwarsUtil.storage.save(this, callback);
	}

	// getters and setters

	public Map<String, Date> getEarnDates(){
		// Returns the map itself; changes made through it do not set dirty.
		return earnDates;
	}

	// static

	public static void saveIfDirty(UUID playerId){
		final Optional<PlayerAchievements> optional = GameRegistry.playerAchievements.get(playerId);

		if(optional.isPresent() && optional.get().dirty)
			optional.get().save();
	}

	/**
	 * Saves each dirty entry one at a time, then empties the registry.
	 */
	public static void unloadAll(){
		for(PlayerAchievements achievements : GameRegistry.playerAchievements.getValues()){
			if(achievements.dirty)
				achievements.save();
		}

		GameRegistry.playerAchievements.clear();
	}

	public static void saveAll(){
		// The filter clears each dirty flag as it selects that entry. Storage gets only the dirty
		// ones in one batch, and is not called when none are dirty.
		final Set<PlayerAchievements> set = GameRegistry.playerAchievements.getValues().stream()
				.filter(achievements -> {
					if(achievements.dirty){
						achievements.dirty = false;
						return true;
					}else
						return false;
				})
				.collect(Collectors.toSet());

		if(!set.isEmpty())
			BedwarsUtil.storage.saveAchievements(set, null);
	}

    public static Optional<PlayerAchievements> findFor(OfflinePlayer player){
		return GameRegistry.playerAchievements.find(player.getUniqueId());
    }

    public static Optional<PlayerAchievements> find(UUID playerId){
		return GameRegistry.playerAchievements.find(playerId);
    }

	public static void load(OfflinePlayer player, Consumer<PlayerAchievements> callback){
		// Wraps the callback with Synchronizer.sync; loadAsync passes it on unchanged.
		loadAsync(player.getUniqueId(), Synchronizer.sync(callback));
	}

	public static void loadAsync(OfflinePlayer player, Consumer<PlayerAchievements> callback){
		loadAsync(player.getUniqueId(), callback);
	}

	public static void load(UUID player, Consumer<PlayerAchievements> callback){
		loadAsync(player, Synchronizer.sync(callback));
	}

	public static void loadAsync(UUID playerId, Consumer<PlayerAchievements> callback){
		// already loaded?
		final Optional<PlayerAchievements> playerAchievements = GameRegistry.playerAchievements.find(playerId);

		if(playerAchievements.isPresent()){
			// Already loaded, so the callback runs at once on the calling thread.
			callback.accept(playerAchievements.get());
			return;
		}

		// currently being loaded
		final AtomicBoolean loadFile = new AtomicBoolean(false);

		// compute is atomic per key. Only the caller that creates the queue starts the storage
		// load; later callers only add their callback to it.
		pendingLoads.compute(playerId, (uuid, queue) -> {
			if(queue == null){
				queue = new ConcurrentLinkedQueue<>();
				loadFile.set(true);
			}

			queue.add(callback);
			return queue;
		});

		// do the work
		if(loadFile.get()){
			BedwarsUtil.storage.loadAchievements(
					playerId,
					achievements -> {
						// A null result means nothing was stored, so an empty instance is used. It
						// is put in the registry before the queue is removed, so a later loadAsync
						// finds it instead of starting a second load.
						if(achievements == null)
							achievements = new PlayerAchievements(playerId);

						// add
						GameRegistry.playerAchievements.set(playerId, achievements);

						// run callback
						final Queue<Consumer<PlayerAchievements>> queue = pendingLoads.remove(playerId);

						if(queue != null){
							for(Consumer<PlayerAchievements> cb : queue){
								// Each callback is guarded, so one that throws does not stop the
								// rest.
								try{
									cb.accept(achievements);
								}catch(Throwable e){
									e.printStackTrace();
								}
							}
						}
					}
			);
		}
	}

	/**
	 * Throws for ids longer than 50 bytes, or with any character other than a–z, 0–9, '_' or ':'.
	 * An empty id passes.
	 */
	public static void validateId(String id){
		final byte[] array = id.getBytes();

		if(array.length > 50)
			throw new IllegalStateException("Key is longer than allowed (" + array.length + "/" + 50 + ")");

		if(!id.matches("^([a-z_0-9:_])*$"))
			throw new IllegalStateException("Key contains illegal characters");
	}

	// getters and setters

	@Override
	public UUID getPlayerUUID(){
		return playerId;
	}

	public void setDirty(boolean dirty){
		this.dirty = dirty;
	}
}
