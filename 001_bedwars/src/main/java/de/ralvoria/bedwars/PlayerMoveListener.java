/*
 * Handles every player move event and dispatches by the player's state. Spectators are checked
 * first, then players in an arena that is running or in a lobby state; all other players are
 * ignored. In a running arena, the destination block decides water death and trap triggering, and
 * then the configured boundary method decides whether the player dies as if from the void. In
 * lobbies, falling to the world's minimum height sends the player back. Spectators who leave the
 * spectator area are bounced back or moved to a spectate location.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.tools.VarParticle;
import de.ralvoria.bedwars.tools.location.IntXYZ;
import de.ralvoria.bedwars.tools.location.XYZYP;

import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

public class PlayerMoveListener implements Listener {

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        final Player p = e.getPlayer();
        if (!p.isValid()) return;

        // is spec?
        final PlayerSession spec = SpectatorManager.getSpectator(p);
        // Spectator handling returns early, so a spectator is never treated as an arena player.
        if (spec != null) {
            handleSpectatorMove(spec, e);
            return;
        }

        // is in arena?
        final Arena2 a = ServiceRegistry.arenaManager.getArenaOfPlayer(p);
        if (a != null) {
            if (a.getStatus() == ArenaStatus.RUNNING)
                handleArenaMove(a, e);
            else if (a.getStatus().isLobby())
                handleLobbyMove(a, e);
        }
    }

    private static void handleArenaMove(Arena2 a, PlayerMoveEvent e) {
        final Player p = e.getPlayer();
        final Location to = e.getTo();
        final Block block = to.getBlock();
        final Material mat = block.getType();
        // Materials without a mapping fall back to AIR.
        final MaterialMapping matMapping = MaterialMapping.findByMaterial(mat, ItemKind.BLOCK, MaterialMapping.AIR);

        // water death?
        if (Config2.diein_water && (matMapping == MaterialMapping.FLOWING_WATER || matMapping == MaterialMapping.STATIONARY_WATER)) {
            // A water death returns at once, skipping the trap and boundary checks.
            a.killPlayer(p);
            return;
        }

        // trap
        if (MaterialUtil.toItemMaterial(mat) == Config2.trap_item.getType() && !a.canPlayerBypassTrap(p)) {
            // Traps are keyed by the integer block coordinates of the destination. A trap block
            // with no recorded owner does nothing.
            final IntXYZ location = new IntXYZ(to);
            final Player owner = a.getTraps().get(location);

            if (owner != null) {
                final Team ownerTeam = a.getTeamRegistry().getPlayerTeam(owner);
                final Team playerTeam = a.getTeamRegistry().getPlayerTeam(p);

                // The trap fires only for a player outside the owner's team, and only while the
                // owner's team still has players.
                if (playerTeam != ownerTeam && !a.getTeamRegistry().getTeamPlayers(ownerTeam).isEmpty()) {
                    // give the user who triggered the trap an achievement
                    PlayerAchievements.acquireForPlayer(p, ac -> ac.earn(DefaultPlayerAchievement.WALK_OVER_TRAP));

                    // apply effects
                    Config2.effects_given_on_trap_trigger.forEach(effect -> p.addPotionEffect(effect, true));

                    // notify owner, cancel event and remove trap
                    MessageBuilder.ofConfig(Message.Trap).send(owner);

                    // Cancelling the event keeps the player at the from location, and the trap
                    // block becomes air.
                    e.setCancelled(true);
                    block.setType(Material.AIR);

                    ServiceRegistry.asyncTaskRunner.execute(() -> {
                        SoundEffects.TRAP_CAUSE.play(p);
                        SoundEffects.TRAP_OWNER.play(owner);
                        VarParticle.PARTICLE_SMOKE.play(to);
                    });

                    // The trap entry is removed so it cannot fire again. The method does not
                    // return here and goes on to the boundary check.
                    a.getTraps().remove(location);
                }
            }
        }

        // The last damage cause is set to VOID with 4 damage before the kill, so code that reads
        // it sees a void death.
        final Runnable applyDie = () -> {
            final EntityDamageEvent.DamageCause cause = EntityDamageEvent.DamageCause.VOID;

            p.setLastDamageCause(ServerVersion.getNms().createDamageEvent(p, cause, 4D));
            a.killPlayer(p);
        };

       if (Config2.diein_boundary_method == ConfigTypes.DieinBoundaryMethod.BOTTOM_ARENA_BORDER) {
           // REGION arenas kill below their minimum corner; WORLD arenas kill only below the
           // world's minimum height.
           if ((a.getRegenerationType() == RegenerationType.REGION
                       && to.getY() < a.getMinPosition().getY())
                       || (a.getRegenerationType() == RegenerationType.WORLD
                       && to.getY() < BukkitLookup.getMinHeight(to.getWorld()))) {
               // instantly die when going below the arena's bottom

               applyDie.run();
           }

       } else if (Config2.diein_boundary_method == ConfigTypes.DieinBoundaryMethod.Y_LEVEL) {
            // With a level of 0 and a team spawn at 64, going below 0 kills the player. With a
            // level of 70 and a spawn at 64, a respawned player would die at once, so only a
            // warning is sent, again on every move while below.
            if (to.getY() < Config2.diein_boundary_y_level) {
                final Team team = a.getTeamRegistry().getPlayerTeam(p);
                final XYZYP lp = a.getSpawnPoints().getTeamSpawn(team);

                // show warning when it will kill the users, instantly on spawn
                if (lp != null && Config2.diein_boundary_y_level >= lp.getY()) {
                    p.sendMessage(ChatColor.RED + "Misconfiguration warning: diein-boundary-y-level is above team spawn?!");
                } else {
                    applyDie.run();
                }
            }
        }
    }

    private static void handleLobbyMove(Arena2 a, PlayerMoveEvent e) {
        final Player p = e.getPlayer();

        // The check uses <=, so standing exactly at the minimum height also triggers it.
        if (e.getTo().getY() <= BukkitLookup.getMinHeight(e.getTo().getWorld())) {
            final Runnable teleportToLobby = () -> {
                final Location lobby = a.getLobbyPosition().toBukkitLocation();

                if (lobby != null) {
                    a.teleport(p, lobby);
                } else {
                    // just in case
                    p.sendMessage(ChatColor.RED + "Failed to teleport you to the lobby as the world got unloaded. Please contact an admin.");
                }
            };

            // Fall distance is reset so the accumulated fall does not carry over after the
            // teleport.
            p.setFallDistance(0f);

            // In the end lobby, unless endlobby_tptolobby is enabled, team members return to their
            // team spawn in the game world. Players without a team go to the lobby position.
            if (a.getStatus() == ArenaStatus.END_LOBBY && !Config2.endlobby_tptolobby) {
                final Team team = a.getTeamRegistry().getPlayerTeam(p);

                if (team != null)
                    a.teleport(p, a.getSpawnPoints().getTeamSpawn(team).toLocation(a.getGameWorld()));
                else
                    teleportToLobby.run();
            } else
                teleportToLobby.run();

            // The sound and effect play on every path, including when the lobby teleport failed.
            SoundEffects.LOBBY_OUTOFMAP.play(p);
            p.playEffect(p.getLocation(), Effect.ENDER_SIGNAL, 0);
        }
    }

    private static void handleSpectatorMove(PlayerSession spec, PlayerMoveEvent e) {
        final Player p = e.getPlayer();
        final Location to = e.getTo();
        final Arena2 a = spec.getNativeArena();

        // is playing
        if (a.getStatus() != ArenaStatus.RUNNING
                && a.getStatus() != ArenaStatus.END_LOBBY)
            return;

        if (!a.isInSpectatorArea(to)) {
            p.playEffect(to, Effect.ENDER_SIGNAL, 5);
            p.setAllowFlight(true);

            // For example, moving from (0,64,0) to (1,64,0) gives dir (-1.3,0,0). After being set
            // back to from, the spectator is pushed away from the border; BukkitLookup clamps the
            // velocity.
            if (a.isInside(e.getFrom())) {
                // bounce back

                final Vector dir = e.getFrom().toVector().subtract(e.getTo().toVector()).multiply(1.3);

                a.teleport(p, e.getFrom());
                BukkitLookup.setClampedVelocity(p, dir);
            } else
                // teleport to a spectate location
                a.teleport(p, SpectatorManager.getSpectateLocation(a, (Team) null));

            SoundEffects.SPECTATOR_BORDER.play(p);
        }
    }

}
