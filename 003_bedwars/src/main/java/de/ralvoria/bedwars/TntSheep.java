/*
 * Spawns a team-coloured sheep carrying primed TNT in the block next to the clicked face, then
 * every 10 ticks steers it toward the player that BedwarsUtil.getNearestPlayer finds for the arena
 * and team. The arena and team are stored at use time because tick needs them for that lookup. The
 * item ends through done() when the sheep is dead, and cleanup removes the sheep and cancels the
 * move task.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.PlayerUseExtraItemEvent;
import de.ralvoria.bedwars.api.player.DefaultPlayerAchievement;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.game.playerdata.PlayerAchievements;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.versions.Version;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class TntSheep extends ExtraItemAction {

    private Arena2 arena;
    private Team team;
    private Sheep sheep;
    private BukkitTask task;

    @Override
    public void onUse(PlayerUseExtraItemEvent data) {
        // define player
        final Player player = data.getPlayer();

        // define spawn location
        final Block block = data.getClickedBlock();
        final BlockFace face = data.getBlockFace();

        // Without a clicked block the item ends before it is consumed and no sheep spawns.
        if (block == null) {
            done();
            return;
        }

        arena = (Arena2) data.getArena();
        team = arena.getPlayerTeam(player);

        PlayerAchievements.get(player, achievements -> achievements.earn(DefaultPlayerAchievement.USE_TNT_SHEEP));

        // remove the item
        consumeItem();

        // spawn it
        final Location loc = block.getLocation();

        // Adds the face's offsets to the block's corner coordinates, so the sheep spawns in the
        // neighbouring block on that side.
        spawnSheep(new Location(loc.getWorld(), loc.getX() + face.getModX(), loc.getY() + face.getModY(), loc.getZ() + face.getModZ()));
    }

    @Override
    public void cleanup() {
        // The sheep is null when onUse returned early, and then task is unset too.
        if (sheep == null)
            return;

        sheep.remove();
        task.cancel();
    }

    private void spawnSheep(Location loc) {
        // spawn sheep
        sheep = (Sheep) loc.getWorld().spawnEntity(loc, EntityType.SHEEP);
        // With 5 maximum health the sheep is easy to kill.
        sheep.setMaxHealth(5);
        sheep.setHealth(5);
        sheep.setColor(team.getDyeColor());

        // The sheep walks at double the configured speed and can follow targets up to 50 blocks
        // away.
        Version.getCurrent().setSpeed(sheep, ConfigValue.tntsheep_speed * 2);
        Version.getCurrent().setFollowRange(sheep, 50);
        ProtectedEntities.entities.add(sheep);
        // spawn tnt
        final TNTPrimed tnt = (TNTPrimed) loc.getWorld().spawnEntity(loc, EntityType.PRIMED_TNT);
        // Fuse seconds are converted to ticks and truncated, so a configured 3.5 gives 70 ticks.
        tnt.setFuseTicks((int) (ConfigValue.tntsheep_fuse_time * 20F));
        tnt.setYield(5F);

        // Mounting the TNT on the sheep makes the explosion travel with it.
        sheep.setPassenger(tnt);

        // sound
        SoundEffects.EXTRAITEM_TNTSHEEP_FUSE.play(loc);

        // schedule move task
        task = new BukkitRunnable() {

            @Override
            public void run() {
                tick();
            }
        }.runTaskTimer(MBedwars.plugin, 0, 10);
    }

    private void tick() {
        // Checked first so a dead sheep ends the item instead of being steered.
        if (sheep.isDead()) {
            done();
            return;
        }

        // find the nearest opponent
        Player nearest = BedwarsUtil.getNearestPlayer(arena, sheep.getLocation(), team);

        // When no player is found, the sheep is not given a new target on this run.
        if (nearest != null)
            Version.getCurrent().walkToEntity(sheep, nearest);
    }

}
