/*
 * Runs an arena's periodic work from two entry points: tick(), which moves drop spawners,
 * countdowns, team effects, traps and the per-second game timer, and
 * tickEffects(effectTickCounter), which drives visuals, scoreboards, invisibility tracking and
 * action bars from a counter its caller supplies. The two share state: tickEffects fills
 * pendingEffectRemovals, and the next team-effects pass in tick() drains it. tickEffects rebuilds
 * invisiblePlayers once a second and reads it on every call to emit particles. tickEffects also
 * reads tick()'s tickCounter to space those particles out.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaOutOfTimeEvent;
import de.ralvoria.bedwars.api.game.scoreboard.ScoreboardUpdateCause;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.api.world.hologram.HologramEquipment;
import de.ralvoria.bedwars.tools.Pair;
import de.ralvoria.bedwars.tools.VarParticle;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;

import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class ArenaTicker {

	@Getter
	private final Arena2 arena;
	@Getter
	private final LobbyCountdown lobbyCountdown;
	/**
	 * Counts calls to tick() and is reset once it reaches 20, so between calls it stays within 0
	 * to 19.
	 */
	@Getter
	private int tickCounter = 0;
	/**
	 * Last whole-second countdown value that was seen; zero or below means no baseline yet, so the
	 * next countdown update adopts the current value without firing lobby ticks.
	 */
	public int lastTimeLeft = 0;
	/**
	 * Counts the seconds seen by tickEffects until teamEffectsResetInterval is reached, then
	 * restarts from 0.
	 */
	private int productionCounter = 0;

	/**
	 * Players found invisible and not in spectator mode, rebuilt once a second in tickEffects; it
	 * feeds both armor hiding and the extra particles.
	 */
	private final List<Player> invisiblePlayers = new ArrayList<>(2);
	/**
	 * Player and team pairs whose team effects are stripped on the next team-effects pass in
	 * tick().
	 */
	private final Queue<Pair<Player, Team>> pendingEffectRemovals = new ConcurrentLinkedQueue<>();

	ArenaTicker(Arena2 arena) {
		this.arena = arena;
		// The lobby countdown gets this ticker back, so it can reach the arena and the shared
		// counters.
		this.lobbyCountdown = new LobbyCountdown(this);
	}

	public void clearInvisiblePlayers() {
		this.invisiblePlayers.clear();
	}

	public void tick() {
		final ArenaStatus status = this.arena.getStatus();

		// Incremented before the interval checks, so the modulo tests below work on a count
		// starting at 1.
		this.tickCounter++;

		// Arena lobby countdowns and drops
		{
			if (status == ArenaStatus.RUNNING) {
				for (DropSpawner spawner : this.arena.getSpawners())
					spawner.tick();
			}

			if (this.tickCounter % Config2.performance.countdownUpdateInterval == 0 && this.arena.getCountdown() != null) {
				// The countdown advances only every countdownUpdateInterval ticks, scaled by the
				// arena's countdown speed.
				this.arena.getCountdown().update(this.arena.getSettings().getCountdownSpeed());
				final int timeLeft = (int) this.arena.getCountdown().getValue();

				if (this.lastTimeLeft <= 0)
					this.lastTimeLeft = timeLeft;

				final int lastTimeLeft = this.lastTimeLeft;
				this.lastTimeLeft = timeLeft;

				// Replays every whole second the countdown crossed since the last update. For
				// example, going from 10 to 8 calls the handler with 9 and then 8, so no second is
				// lost when the value jumps by more than one. If the value rose, the loop does not
				// run.
				for (int i = lastTimeLeft; i > timeLeft; --i) {
					final int tickedTime = i - 1;

					if (status == ArenaStatus.LOBBY)
						this.lobbyCountdown.onLobbyTick(tickedTime);
					else if (status == ArenaStatus.END_LOBBY)
						this.lobbyCountdown.onEndLobbyTick(tickedTime);
				}
			}
		}

		// Team upgrades effects and traps
		{
			if (status == ArenaStatus.RUNNING && this.tickCounter % Config2.performance.teamEffectsUpdateInterval == 0) {
				final Collection<Player> allPlayers = this.arena.getPlayersHandler().getAll();
				Pair<Player, Team> pair;

				// The queue is drained before effects are handed out below. Players still in their
				// own base get their effects back in this same pass, because they no longer hold
				// them, while players outside their base stay without them. Players who left the
				// arena are only dropped from the queue.
				while ((pair = this.pendingEffectRemovals.poll()) != null) {
					if (!allPlayers.contains(pair.getKey()))
						continue;

					for (PotionEffect effect : this.arena.getTeamManager().getActivePotionEffects(pair.getValue()))
						pair.getKey().removePotionEffect(effect.getType());
				}

				// Every player is checked against every enabled team's base, so a player standing
				// in two overlapping bases is handled once for each.
				for (Team team : this.arena.getTeamManager().getEnabledTeams()) {
					// the players in the team's base, of whichever team
					for (Player player : allPlayers) {
						if (SpectatorManager.isSpectating(player) || !isInBase(player, team))
							continue;

						// check if the player is in the correct team
						final Team playerTeam = this.arena.getPlayersHandler().getPlayerTeam(player);

						if (playerTeam == null)
							continue;

						// give team effects
						if (playerTeam == team) {
							for (PotionEffect effect : this.arena.getTeamManager().getActivePotionEffects(team)) {
								// An effect type the player already has is left alone, so its
								// duration and level are not overwritten.
								if (player.hasPotionEffect(effect.getType()))
									continue;

								player.addPotionEffect(effect);
							}
						}

						// trigger traps
						else {
							// A player of another team in this base sets off the base team's next
							// queued trap, unless the arena lets that player bypass traps.
							final UpgradeState upgradeState = this.arena.getTeamManager().getTeamSettings(team);

							if (upgradeState != null
									&& !upgradeState.getQueuedTraps().isEmpty()
									&& !this.arena.canPlayerBypassTrap(player))
								upgradeState.triggerTrap(player, team, false);
						}
					}
				}
			}
		}

		// Timed by seconds
		{
			// Runs once every 20 calls; resetting here keeps tickCounter within 0 to 19.
			if (this.tickCounter >= 20) {
				this.tickCounter = 0;

				if (status == ArenaStatus.LOBBY) {
					// Without an active countdown, the lobby still gets a tick each second, marked
					// by -1.
					if (this.arena.getCountdown() == null)
						this.lobbyCountdown.onLobbyTick(-1);
				} else if (status == ArenaStatus.RUNNING) {
					if (Config2.timer_enabled) {
						int time = this.arena.getTimeLeft() - 1;
						this.arena.setTimeLeft(time);

						if (time >= 0) {
							// Above 60 seconds, a message goes out only on multiples of 600
							// seconds, e.g. 1200 seconds announces 20 minutes. From 60 down, only
							// the listed seconds announce, each with a sound.
							if (time > 60) {
								if (time % 600 == 0)
									this.arena.broadcast(MessageBuilder.ofConfig(Message.Timer_Ending_Soon).setPlaceholder("minutes", time / 60));
							} else if (time == 60 || time == 30 || time == 20 || time == 10 || time == 5 || time == 4 || time == 3 || time == 2 || time == 1) {
								this.arena.broadcast(MessageBuilder.ofConfig(Message.Timer_Ending).setPlaceholder("seconds", time));
								this.arena.broadcast(SoundEffects.TIMER_ENDING);
							}
						} else {
							// Once time drops below zero, listeners may extend the game through
							// the event's new time; a value above 0 becomes the time left.
							final ArenaOutOfTimeEvent outOfTimeEvent = new ArenaOutOfTimeEvent(this.arena.getApi());

							Bukkit.getPluginManager().callEvent(outOfTimeEvent);

							if (outOfTimeEvent.getNewTime() <= 0) {
								final ArenaTeamState teamManager = this.arena.getTeamManager();
								// A team survives if its bed stands and it still has players; with
								// exactly one such team it wins, otherwise the game ends with
								// null, e.g. when two teams remain.
								final Team[] survivedTeams = teamManager.getEnabledTeams().stream()
										.filter(team -> !teamManager.isBedDestroyed(team) && !this.arena.getPlayersHandler().getTeamPlayers(team).isEmpty())
										.toArray(Team[]::new);

								this.arena.endGame(survivedTeams.length == 1 ? survivedTeams[0] : null);
							} else {
								this.arena.setTimeLeft(outOfTimeEvent.getNewTime());
							}
						}
					}
				} else if (status == ArenaStatus.END_LOBBY) {
					// A new end-lobby countdown starts when none exists or the old one has run
					// down to -5 or below, and the lobby countdown's active flag is cleared.
					if (this.arena.getCountdown() == null
							|| this.arena.getCountdown().getValue() <= -5) {
						this.arena.setCountdown(new CountdownTask(Config2.endlobby_countdown_time));
						this.lobbyCountdown.countdownActive = false;
					}
				}
			}
		}
	}

	/**
	 * Whether the player stands in the team's base: within upgrade_spawnsize of its bed or of its
	 * spawn.
	 */
	private boolean isInBase(Player player, Team team) {
		final XYZ pos = new XYZ(player.getLocation());
		// Squared so it can be compared with squared distances, avoiding a square root. For
		// example, spawnsize 8 gives 64, so a player 7 blocks away (49) counts as in the base.
		final double radius = Config2.upgrade_spawnsize * (double) Config2.upgrade_spawnsize;
		final XYZ bed = this.arena.getTeamManager().getBedLocation(team);
		final XYZ spawn = this.arena.getTeamManager().getTeamSpawn(team);

		return (bed != null && bed.distanceSquared(pos) <= radius) || (spawn != null && spawn.distanceSquared(pos) <= radius);
	}

	/**
	 * Interval checks use the caller's effectTickCounter, except the invisibility particle
	 * spacing, which reads tickCounter from tick().
	 */
	public void tickEffects(int effectTickCounter) {
		final ArenaStatus status = this.arena.getStatus();

		// Timed by ticks
		{
			if (status == ArenaStatus.RUNNING) {
				final boolean tickHolograms = effectTickCounter % Config2.performance.spawnerHologramUpdateInterval == 0;

				// draw region-border particles
				if (effectTickCounter % Config2.performance.borderParticlesInterval == 0) {
					// Border particles are drawn only when the border option is on and the arena
					// regenerates by region.
					if (Config2.border && this.arena.getRegenerationType() == RegenerationType.REGION) {
						for (Player player : this.arena.getPlayers())
							BorderParticles.drawBorder(player, this.arena.getBorderMin(), this.arena.getBorderMax());
					}
				}

				// update drop holograms
				if (tickHolograms) {
					for (DropSpawner spawner : this.arena.getSpawners()) {
						final HologramImpl hologram = spawner.getHologramEntity();

						// Holograms nobody is seeing are skipped entirely, neither re-texted nor
						// rotated.
						if (hologram == null
								|| hologram.getSeeingPlayersAmount() < 1
						)
							continue;

						final HolographicSkin skin = (HolographicSkin) hologram.getSkin();
						final double maxTime = spawner.getCurrentDropDuration();
						// Remaining drop time is divided by 20 to turn ticks into seconds.
						final double nextDropTimeInSeconds = spawner.getRemainingNextDropTime() / 20.0;
						final double halfTime = maxTime / 2.0;

						// update texts
						if (tickHolograms
								&& effectTickCounter % 20 == 0) {
							final String[] lines;

							// Override lines are used as given; null lines become empty and
							// non-empty ones get placeholders replaced with no player.
							if (spawner.getOverridingHologramLines() != null) {
								lines = new String[spawner.getOverridingHologramLines().length];

								for (int i = 0; i < lines.length; ++i) {
									String line = spawner.getOverridingHologramLines()[i];

									if (line == null)
										line = "";
									else if (!line.isEmpty())
										line = Message.getStore().replacePlaceholders(line, null);

									lines[i] = line;
								}
							} else
								lines = NumberFormatter.splitNewlines(MessageBuilder.ofConfig(Message.ItemSpawner_Hologram_Title).done());

							final Collection<AbstractPlaceholderHook> hooks = ServiceRegistry.hookManager.getHooks(AbstractPlaceholderHook.class);

							for (int i = 0; i < lines.length; ++i) {
								String line = lines[i];

								// {time} is cut to whole seconds, so 4.95 seconds shows as 4.
								line = line.replace("{spawnercolor}", "")
										.replace("{spawner}", spawner.getSpawnerType().getName())
										.replace("{time}", "" + (int) nextDropTimeInSeconds);

								// replace custom placeholders
								for (AbstractPlaceholderHook hook : hooks)
									line = hook.replacePlaceholders(null, line);

								lines[i] = line;
							}

							// Compared before setLines, because only a changed line count requires
							// the helmet on the first armor stand to be set again.
							final boolean lineCountHasChanged = skin.getArmorStands().size() != lines.length;

							((HolographicSkin) hologram.getSkin()).setLines(lines);

							// reapply armorstand helmet, if the line count was adjusted
							if (lineCountHasChanged
									&& !skin.getArmorStands().isEmpty())
								skin.getArmorStands().get(0).getEquipmentSet().setItem(HologramEquipment.Slot.HELMET, spawner.getSpawnerType().getHologramMaterial());
						}

						// rotate it
						if (!skin.getArmorStands().isEmpty()) {
							final ArmorStandSkin2 armorStand = skin.getArmorStands().get(0);
							final Location loc = armorStand.getLocation().clone();
							float rotationSpeed = Config2.spawnerhologram_speed;

							// spin faster as the next drop approaches
							if (nextDropTimeInSeconds < halfTime)
								rotationSpeed *= ((halfTime - nextDropTimeInSeconds) / halfTime) * 15.0;

							// The yaw is wrapped by 360 once it exceeds that value, and the step
							// grows with spawnerHologramUpdateInterval, so spin speed does not
							// depend on how often this runs.
							loc.setYaw((loc.getYaw() > 360 ? loc.getYaw() - 360 : loc.getYaw()) + (rotationSpeed / 4 * Config2.performance.spawnerHologramUpdateInterval));
							// In the first 0.4 s after a drop, the stand sits below the spawn
							// height by 0.4 minus the time elapsed. For example, with a 10 s
							// duration and 9.9 s left, the offset is -0.3; after that the offset
							// is 0.
							loc.setY((maxTime - 0.4 <= nextDropTimeInSeconds ? maxTime - nextDropTimeInSeconds - 0.4 : 0) + hologram.getSkin().getSpawnLocation().getY());
							armorStand.teleport(loc);
						}
					}
				}

				// emit particles, if player turned invisible
				if (!Config2.invisibility_hides_armor_remove_particles
						&& Config2.invisibility_hides_armor_extra_particles_count >= 1
						&& !this.invisiblePlayers.isEmpty()) {

					// Spreads the per-second count over 20 ticks, rounding up: 30 gives 2
					// particles per call, and 5 gives 1.
					final int amountPerTick = (int) Math.ceil(Config2.invisibility_hides_armor_extra_particles_count / 20.);

					// For counts below 20, particles fire only when tickCounter is divisible by 20
					// / count; for example, a count of 5 fires every 4th tick. Counts of 20 or
					// more fire on every call.
					if (!(Config2.invisibility_hides_armor_extra_particles_count < 20
							&& this.tickCounter % (20 / Config2.invisibility_hides_armor_extra_particles_count) != 0)) {
						for (Player player : this.invisiblePlayers) {
							for (int i = 0; i < amountPerTick; ++i) {
								final Location loc = player.getLocation();

								// Random offset of ±0.3 horizontally and 0 to 1.5 upward around
								// the player's feet.
								loc.add(ThreadLocalRandom.current().nextDouble() * 0.6 - 0.3,
										ThreadLocalRandom.current().nextDouble() * 1.5,
										ThreadLocalRandom.current().nextDouble() * 0.6 - 0.3);

								VarParticle.PARTICLE_POTION_INVISIBILITY.play(loc);
							}
						}
					}
				}

				// kick spectator from players, who run out of the spectating area
				for (Player player : this.arena.getSpectators()) {
					// A spectator following someone outside the arena loses the target, through
					// Scheduler.runOnMainThread.
					if (player.getSpectatorTarget() != null && !this.arena.isInside(player.getLocation()))
						Scheduler.runOnMainThread(() -> player.setSpectatorTarget(null));
				}
			}
		}

		// Timed by seconds
		{
			if (effectTickCounter % 20 == 0) {
				// update scoreboards
				if (!Config2.timer_enabled || this.arena.getTimeLeft() >= 0) {
					for (Player player : this.arena.getPlayersHandler().getAll()) {
						final Optional<PlayerStats2> ps = PlayerStats2.getCached(player);

						if (ps.isPresent() && (ps.get().isChanged() || ps.get().getTotalStats().isChanged())) {
							// The change flags are cleared before the update, so each stats change
							// triggers one PLAYER_STATS_UPDATE.
							ps.get().setChanged(false);
							ps.get().getTotalStats().setChanged(false);

							this.arena.updateScoreboard(ScoreboardUpdateCause.PLAYER_STATS_UPDATE, ps.get());
						}
					}

					this.arena.updateScoreboard(ScoreboardUpdateCause.TICK, null);
				}

				// manage invisible players
				if (HiddenArmorManager.isActive()) {
					for (Player player : this.arena.getPlayersHandler().getAll()) {
						// Spectator-mode players never count as invisible, even while holding the
						// invisibility effect.
						final boolean isInvisible = player.hasPotionEffect(PotionEffectType.INVISIBILITY) && player.getGameMode() != GameMode.SPECTATOR;

						if (isInvisible) {
							if (!this.invisiblePlayers.contains(player)) {
								this.invisiblePlayers.add(player);

								// remove particles if needed
								if (Config2.invisibility_hides_armor_remove_particles) {
									// Replaces a newly seen invisibility effect with the same
									// duration, amplifier and ambient flag, but without particles.
									Scheduler.runOnMainThread(() -> {
										final PotionEffect effect = player.getActivePotionEffects().stream().filter(it -> it.getType() == PotionEffectType.INVISIBILITY).findFirst().orElse(null);

										if (effect != null
												&& effect.hasParticles()) {
											player.removePotionEffect(PotionEffectType.INVISIBILITY);
											player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, effect.getDuration(), effect.getAmplifier(), effect.isAmbient(), false));
										}
									});
								}
							}
						} else {
							// Armor is shown again only for players that were tracked as
							// invisible.
							if (this.invisiblePlayers.remove(player))
								HiddenArmorManager.showArmor(player, this.arena);
						}
					}

					// hide the armor of invisible players that are still online
					for (Iterator<Player> it = this.invisiblePlayers.iterator(); it.hasNext();) {
						final Player player = it.next();

						if (!player.isOnline())
							it.remove();
						else
							HiddenArmorManager.hideArmor(player, this.arena);
					}
				}

				// periodically queue the team effects for removal
				if (++this.productionCounter >= Config2.performance.teamEffectsResetInterval) {
					this.productionCounter = 0;
					// Queues every player in a team; tick() removes their team effects on its next
					// team-effects pass.
					for (Player player : this.arena.getPlayersHandler().getAll()) {
						final Team team = this.arena.getPlayersHandler().getPlayerTeam(player);

						if (team != null)
							this.pendingEffectRemovals.add(new Pair<>(player, team));
					}
				}

				// update actionbar
				if (Config2.actionbar_enabled) {
					for (ArenaPlayersHandler.PlayerRecord record : this.arena.getPlayersHandler().getRecords())
						record.getActionBar().update();
				}
			}
		}
	}

}
