/*
 * Decides whether a block break goes through. Signs that are special blocks come first, then
 * breaks by players in an arena, then breaks by anyone else inside an arena area. In a running
 * arena, a bed of a team whose bed still stands is handled by arena.destroyBed, never by the event
 * itself. Rescue platform blocks vanish one tick later. Protected spots, and with
 * destroyblock-builtbyplayers any block not placed by a player, stay intact. Otherwise only
 * placeable types inside the player's own arena break, and they are dropped from the arena's
 * placed-block record.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.ConfigTypes.UnusualBlockDrops;
import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.BedDestructionInfo;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.event.arena.ArenaBedBreakEvent;
import de.ralvoria.bedwars.api.world.block.SpecialBlock;
import de.ralvoria.bedwars.game.arena.ArenaTeams;
import de.ralvoria.bedwars.util.EntityUtil;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class BlockBreakListener implements Listener {
   @EventHandler
   public static void onBlockBreak(BlockBreakEvent event) {
      Player player = event.getPlayer();
      Block block = event.getBlock();
      
      // Non-admins, and signs that match no special block, fall through to the arena checks below.
      if(BlockHelper.isSign(block)) {
         // join signs and stats signs are special blocks of the world
         if(EntityUtil.hasPermission(player, Permissions.ADMIN))
            for(SpecialBlock data : WorldUtil.get(block.getWorld()).getBlocks()) {
               // A sign matches only on the exact block coordinates.
               if(data.getX() == block.getX() && data.getY() == block.getY() && data.getZ() == block.getZ()) {
                  data.remove();
                  
                  MessageBuilder.ofConfig(Message.Removed_Sign).send(player);
                  return;
               }
            }
      }
      
      // A null arena means the player is not in a match, which leads to the outsider branch at the
      // end.
      Arena2 arena = ServiceRegistry.arenaManager.getArenaOfPlayer(player);
      
      if(arena != null) {
         if(arena.getStatus() == ArenaStatus.RUNNING) {
            // bed destroy handling
            Material material = block.getType();
            
            if(ArenaTeams.isBedMaterial(material)) {
               ArenaTeams teams = arena.getArenaTeams();
               Team team = teams.getBedTeam(block.getLocation());
               
               // A bed whose team is already marked destroyed falls through to the ordinary block
               // checks.
               if(team != null && !teams.isBedDestroyed(team)) {
                  // Cancelled before any checks, so a refusal for "TNT only" or "own bed" leaves
                  // the bed standing.
                  event.setCancelled(true);
                  
                  if(Config2.bed_onlydestroyablewith_tnt) {
                     MessageBuilder.ofConfig(Message.Bed_OnlyDestroyAbleWith_TNT).send(player);
                     return;
                  }
                  
                  if(!Config2.ownbed_destroyable && team == arena.getPlayerTeam(player)) {
                     MessageBuilder.ofConfig(Message.NotAllowed_BedDestroy).send(player);
                     return;
                  }
                  
                  event.setCancelled(true);
                  
                  // The arena removes the bed's blocks, setting AIR without physics, which keeps
                  // the bed's other half from popping off as an item.
                  ArenaBedBreakEvent breakEvent = arena.destroyBed(player, null, block.getLocation(), team, BedDestructionInfo.Cause.BREAK);
                  
                  if(breakEvent != null && !breakEvent.isCancelled() && team != arena.getPlayerTeam(player)) {
                     // Stats and the currency reward are given only when destroyBed returned an
                     // event that was not cancelled and the breaker is not on that bed's team.
                     // Destroying one's own bed, where allowed, earns nothing.
                     PlayerStats2.load(player, stats -> stats.add("bedwars:beds_destroyed", 1));
                     CurrencyRewardHook.rewardAll(player, PlayerStatEvent.BED_DESTROY);
                  }
                  return;
               }
            }
            
            // rescueplatform handling
            if(Config2.rescueplatform_material.matches(block)) {
               // The break is cancelled and the block is set to AIR one tick later, so it
               // disappears without dropping an item.
               event.setCancelled(true);
               
               new BukkitRunnable() {
                  @Override
                  public void run() {
                     event.getBlock().setType(Material.AIR);
                  }
               }.runTaskLater(MBedwars.instance, 1L);
               return;
            }
            
            if(arena.isProtected(block.getLocation())) {
               event.setCancelled(true);
               return;
            }
            
            // handling of drops that differ from the block's material
            if(Config2.unusual_blockdrops_handling != UnusualBlockDrops.KEEP) {
               // True when any drop differs in type from the block, for example stone that drops
               // cobblestone.
               boolean replace_with_blockmaterial = false;
               
               for(ItemStack is : block.getDrops())
                  if(is.getType() != block.getType()) {
                     replace_with_blockmaterial = true;
                     break;
                  }
               
               if(replace_with_blockmaterial) {
                  // Captured now, because the block is already air by the time the delayed task
                  // runs.
                  final Material type = block.getType();
                  
                  new BukkitRunnable() {
                     @Override
                     public void run() {
                        // Runs one tick later and acts only if the block really became air, that
                        // is, if no later check or other plugin cancelled the break. If no fresh
                        // drops are found, nothing happens. Otherwise the removed drops are
                        // replaced with one item of the block's own material when the mode is
                        // REPLACE_WITH_BLOCK_MATERIAL, or simply stay removed in any other mode.
                        if(block.getType() != Material.AIR)
                           return;
                        
                        if(removeNearbyDrops(event.getBlock()) == 0)
                           return;
                        
                        // drop the block's own material instead
                        if(Config2.unusual_blockdrops_handling == UnusualBlockDrops.REPLACE_WITH_BLOCK_MATERIAL)
                           event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation().add(0.5, 0.f, 0.5), new ItemStack(type, 1));
                     }
                  }.runTaskLater(MBedwars.instance, 1L);
               }
            }
            
            if(Config2.destroyblock_builtbyplayers && !arena.isPlacedByPlayer(block)) {
               event.setCancelled(true);
               return;
            }
            
            // The arena containing the block, which must be the player's own arena for the break
            // to pass.
            Arena2 a = ServiceRegistry.arenaManager.getArenaAt(block.getLocation());
            Material materialNew = MaterialUtil.toBlockMaterial(material);
            
            // The break goes through only if the type is placeable and the block lies in the
            // player's own arena; it is then no longer among the blocks placed by players.
            if(BukkitLookup.canPlaceBlock(block.getType(), materialNew) && a != null && a.equals(arena)) {
               arena.removePlacedBlock(block);
               event.setCancelled(false);
               return;
            } else
               event.setCancelled(true);
            
         } else
            event.setCancelled(true);
      } else {
         if(ArenaPlayers.players.containsKey(player)) { // player is not in the arena
            event.setCancelled(true);
            return;
         }
         
         Arena2 a = ServiceRegistry.arenaManager.getArenaAt(block.getLocation());
         
         if(a != null) {
            // Outside a game, building in an arena area needs the admin permission.
            event.setCancelled(!EntityUtil.hasPermission(player, Permissions.ADMIN));
         }
      }
   }
   
   /**
    * Removes dropped items lying within 0.5 of the block's centre that have lived at most one
    * tick, meaning those spawned by this break. It returns how many it removed, so the caller
    * knows whether any drops existed.
    */
   private static int removeNearbyDrops(Block block) {
      int counter = 0;
      
      for(Entity entity : EntityUtil.getNearbyEntities(block.getLocation().add(0.5, 0.5, 0.5), 0.5, 0.5, 0.5)) {
         if(entity.getType() == EntityType.DROPPED_ITEM && entity.getTicksLived() <= 1) {
            entity.remove();
            ++counter;
         }
      }
      
      return counter;
   }
}
