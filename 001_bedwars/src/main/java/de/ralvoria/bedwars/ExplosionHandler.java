/*
 * Filters the block list of an arena explosion in place and decides whether it is cancelled.
 * handleExplosion reads an ExplosionInfo and writes back its cancel flag and its trimmed blocks
 * list, so the caller must act on both afterwards. Blocks pass through ordered stages: per-block
 * protection rules, an optional line-of-sight check against protected blocks, bed destruction for
 * team beds, and clearing of rescue-platform blocks. Sheep near the blast are killed on the way.
 * The rules come from Config2 flags and the arena's team, trap and placed-block state.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.BedDestructionInfo;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.location.IntXYZ;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Difficulty;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.util.BlockIterator;
import org.bukkit.util.Vector;

public class ExplosionHandler {
    
    public static void handleExplosion(ExplosionInfo e){
        // Explosions outside any arena return with the info untouched.
        Arena2 a = ServiceRegistry.arenaManager.getArenaAt(e.location);
        
        if(a == null)
            return;
        
        // A player-caused explosion in a non-running arena is cancelled, while a sourceless one
        // there is only left alone.
        if(e.source != null && a.getStatus() != ArenaStatus.RUNNING){
            e.cancel = true;
            return;
        }else if(a.getStatus() != ArenaStatus.RUNNING)
            return;
        
        // In a peaceful world each player gets this warning at most once per 10 seconds: with a
        // stored time of 1000 ms, the next message comes at 11000 ms or later.
        if(e.source != null && a.getWorld().getDifficulty() == Difficulty.PEACEFUL){
            final long spamTime = ServiceRegistry.playerMetadata.getOrDefault(e.source, PlayerAction.MetadataKey.SHORT_ANTI_SPAM_TIME, 0L);

            if (System.currentTimeMillis() - spamTime >= 10 * 1000) {
                ServiceRegistry.playerMetadata.set(e.source, PlayerAction.MetadataKey.SHORT_ANTI_SPAM_TIME, System.currentTimeMillis());
                
                e.source.sendMessage(ChatColor.DARK_RED + "Report this to an admin: " + ChatColor.RED + "World's difficulty is set to PEACEFUL. Explosions won't cause any knockback or damage.");
            }
        }
        
        Iterator<Block> iterator = e.blocks.iterator();
        
        // Reset to false so a running-arena explosion goes ahead even if it arrived cancelled.
        e.cancel = false;
        
        // Kill the sheeps
        if (e.radius > 0.0) {
            // Sheep inside the cube of half-width radius around the blast die, whether or not the
            // blast would reach them.
            for (Entity entity: e.location.getWorld().getNearbyEntities(e.location, e.radius, e.radius, e.radius)) {
                if (entity.getType() == EntityType.SHEEP)
                    ((Sheep) entity).setHealth(0D);
            }
        }
        
        // check explosion_break
        if(!Config2.explosion_canbreakblocks && !Config2.bed_destroyableby_tnt){
            // With neither block breaking nor bed breaking allowed, no block is destroyed, but the
            // explosion itself is not cancelled.
            e.blocks.clear();
            return;
        }
        
        // blacklist
        List<Block> blocksNonExploding = new ArrayList<>();
        
        // Checks run in a fixed order, and the first match decides. Each protected block is
        // removed from e.blocks and remembered in blocksNonExploding for the ray check.
        while(iterator.hasNext()){
            Block block = iterator.next();
            Team team = a.getTeamManager().findTeamByBed(block.getLocation());
            
            // An intact team bed stays in the list when TNT may break beds, so the bed stage below
            // handles it. Otherwise the bed is protected.
            if(team != null && !a.getTeamManager().isBedDestroyed(team)){
                if(Config2.bed_destroyableby_tnt)
                    continue;
                
                // bed-resistant to explosion
                blocksNonExploding.add(block);
                iterator.remove();
                continue;
            }
                
            if(!Config2.explosion_canbreakblocks){
                blocksNonExploding.add(block);
                iterator.remove();
                continue;
            }
                
            if(Config2.explosion_blocks_blacklist.contains(block.getType())){
                blocksNonExploding.add(block);
                iterator.remove();
                continue;
            }
            
            // With this option on, only blocks recorded as player-placed may break.
            if(Config2.explosion_canbreakblocks_breakby_player && !a.isPlayerPlaced(new IntXYZ(block))){
                blocksNonExploding.add(block);
                iterator.remove();
                continue;
            }
            
            // A block of the trap item's material counts as a trap only if an owner is registered
            // at its position. Other such blocks fall through and break normally.
            if (MaterialUtil.toItemMaterial(block.getType()) == Config2.trap_item.getType()){
                IntXYZ blockLocation = new IntXYZ(block);
                Player owner = a.getTraps().get(blockLocation);
                
                if(owner != null){
                    // A resistant trap is kept. Otherwise its registration is dropped so the
                    // broken block no longer acts as a trap.
                    if(Config2.traps_resistant_to_explosions){
                        blocksNonExploding.add(block);
                        iterator.remove();
                    }else
                        a.getTraps().remove(blockLocation);
                    
                    continue;
                }
            }
            
        }
        
        // ray check
        if(Config2.explosion_raycheck && !blocksNonExploding.isEmpty()){
            Iterator<Block> iter = e.blocks.iterator();
            // Rays start at the centre of the block holding the explosion and end at the centre of
            // each target block.
            final Location expLoc = e.location.getBlock().getLocation().add(0.5, 0.5, 0.5);
            
            while(iter.hasNext()){
                Block block = iter.next();
                
                if(blocksNonExploding.contains(block)){
                    iter.remove();
                    continue;
                }
                
                final Location blockLoc = block.getLocation().add(0.5, 0.5, 0.5);
                final Vector rayStart = expLoc.toVector();
                final Vector direction = blockLoc.clone().subtract(expLoc).toVector();
                
                // A target in the explosion's own block has no direction, so it is kept without a
                // ray.
                if(Math.abs(direction.getX()) + Math.abs(direction.getY()) + Math.abs(direction.getZ()) == 0)
                    continue;
                
                // The ray length is rounded up. For example, a block offset by (1, 1, 0) is 1.414
                // away, which gives 2 steps.
                final int maxDistance = (int) Math.ceil(blockLoc.distance(expLoc));
                
                final BlockIterator rayiter = new BlockIterator(expLoc.getWorld(), rayStart, direction, 0f, maxDistance);
                
                while(rayiter.hasNext()){
                    final Block rayBlock = rayiter.next();
                    
                    // Any protected or blacklisted block on the ray shields the target.
                    if(blocksNonExploding.contains(rayBlock) || Config2.explosion_blocks_blacklist.contains(rayBlock.getType())){
                        iter.remove();
                        break;
                    }
                }
            }
        }
        
        // A bed spans several blocks, so bedDestroyed ensures destroyBed runs once per team. Every
        // block of an intact bed is removed from e.blocks, so the bed is broken only through the
        // arena.
        if (Config2.bed_destroyableby_tnt){
            // bed destroying
            List<Team> bedDestroyed = new ArrayList<>();
            
            iterator = e.blocks.iterator();
            
            while(iterator.hasNext()){
                Block block = iterator.next();
                ArenaTeamState tm = a.getTeamManager();
                Team teamAt = tm.findTeamByBed(block.getLocation());
                
                if(teamAt == null || tm.isBedDestroyed(teamAt))
                    continue;
                
                // is bed
                iterator.remove();
                
                if(bedDestroyed.contains(teamAt))
                    continue;
                
                bedDestroyed.add(teamAt);
                
                // A player blowing up their own bed when that is disallowed gets a message, and
                // the bed stays, because its blocks were already removed from the list.
                if(e.source != null && !Config2.ownbed_destroyable && teamAt == a.getPlayerManager().getPlayerTeam(e.source)){
                    MessageBuilder.ofConfig(Message.NotAllowed_BedDestroy).send(e.source);
                    continue;
                }
                
                a.destroyBed(e.source, MessageBuilder.ofConfig(Message.TNT_DestroyBed_Name).done(), block.getLocation(), teamAt, BedDestructionInfo.Cause.EXPLOSIVE);
            }
        }
        
        // rescue platform
        iterator = e.blocks.iterator();
        
        // Rescue-platform blocks leave the list and are set to air directly, so the explosion does
        // not process them itself.
        while (iterator.hasNext()) {
            final Block block = iterator.next();
            
            if(!Config2.rescueplatform_material.matches(block))
                continue;
            
            iterator.remove();
            block.setType(Material.AIR);
        }
    }
    
    /**
     * Carries an explosion in and the outcome out. blocks must be mutable because handleExplosion
     * removes from it and may clear it, and source is null for explosions without a player.
     */
    public static class ExplosionInfo {
        
        public final ExplosionCause cause;
        public final Location location;
        public final float radius;
        public final Player source;
        
        public boolean cancel;
        public List<Block> blocks;
        
        public ExplosionInfo(ExplosionCause cause, List<Block> blocks, Location location, boolean cancel, float radius, @Nullable Player source){
            this.cause = cause;
            this.blocks = blocks;
            this.location = location;
            this.cancel = cancel;
            this.radius = radius;
            this.source = source;
        }
    }
    
    public static enum ExplosionCause {
        
        TNT,
        OTHER
    }
}
