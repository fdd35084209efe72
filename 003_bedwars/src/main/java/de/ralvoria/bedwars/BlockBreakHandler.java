package de.ralvoria.bedwars;

import de.ralvoria.bedwars.config.ConfigFiles;
import de.ralvoria.bedwars.config.ConfigValue;
import de.ralvoria.bedwars.game.Team;
import de.ralvoria.bedwars.game.arena.ArenaStatus;
import de.ralvoria.bedwars.game.arena.ArenaTeams;
import de.ralvoria.bedwars.game.location.XYZ;
import de.ralvoria.bedwars.game.location.XYZW;
import de.ralvoria.bedwars.message.MessageBuilder;
import de.ralvoria.bedwars.util.BedwarsUtil;
import de.ralvoria.bedwars.util.BlockUtil;
import de.ralvoria.bedwars.util.EntityUtil;
import de.ralvoria.bedwars.util.Materials;
import de.ralvoria.bedwars.versions.blockdata.BlockData;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class BlockBreakHandler {
   public static void onBlockBreak(BlockBreakEvent event) {
      Player player = event.getPlayer();
      Block block = event.getBlock();
      
      if(BlockUtil.isSign(block)) {
         if(EntityUtil.hasPermission(player, Permission.Command_AddSign))
            for(Map.Entry<XYZW, ?> data : BedwarsUtil.signArenaNames.entrySet()) {
               XYZW coords = data.getKey();
               
               // forget signs whose world is gone
               if(coords.getWorld() == null && !ArenaFiles.isLoading() && !BedwarsUtil.hasWorldArena(coords.getWorldString()))
                  BedwarsUtil.signArenaNames.remove(coords);
               
               // A sign matches only on the same world and exact block coordinates.
               if(block.getWorld().equals(coords.getWorld()) && coords.getX() == block.getX() && coords.getY() == block.getY() && coords.getZ() == block.getZ()) {
                  BedwarsUtil.signArenaNames.remove(coords);
                  // Persist right away so the removed sign does not come back after a restart.
                  BedwarsUtil.saveSignArenas();
                  
                  BedwarsUtil.sendMessage(player, MessageBuilder.fromMessages(Message.Removed_Sign).withPrefix());
                  return;
               }
            }
         
         if(EntityUtil.hasPermission(player, Permission.Command_AddStatsSign)) {
            // Stats signs are keyed by the location's string form, so the same toString must be
            // used when they are added.
            if(BedwarsUtil.statsSigns.remove(block.getLocation().toString()) != null) {
               ConfigFiles.save();
               
               BedwarsUtil.sendMessage(player, MessageBuilder.fromMessages(Message.Removed_Sign).withPrefix());
               return;
            }
         }
      }
      
      Arena2 arena = BedwarsUtil.getPlayerArena(player);
      
      if(arena != null) {
         if(arena.getStatus() == ArenaStatus.Running) {
            // bed destroy handling
            Material material = block.getType();
            
            if(ArenaTeams.isBedMaterial(material)) {
               ArenaTeams teams = arena.getArenaTeams();
               Team team = teams.getBedTeam(block.getLocation());
               
               // Only a bed that belongs to a team and is still intact counts; otherwise the break
               // falls through to the normal rules.
               if(team != null && !teams.isBedDestroyed(team)) {
                  event.setCancelled(true);
                  
                  // The break is already cancelled here, so these refusals leave the bed in place.
                  if(ConfigValue.bed_onlydestroyablewith_tnt) {
                     BedwarsUtil.sendMessage(player, MessageBuilder.fromMessages(Message.Bed_OnlyDestroyAbleWith_TNT));
                     return;
                  }
                  
                  if(!ConfigValue.ownbed_destroyable && team == arena.getPlayerTeam(player)) {
                     BedwarsUtil.sendMessage(player, MessageBuilder.fromMessages(Message.NotAllowed_BedDestroy));
                     return;
                  }
                  
                  event.setCancelled(true);
                  
                  // Removal runs in a scheduled task, after this cancelled event is done. Setting
                  // AIR without physics keeps the bed's other half from popping off as an item.
                  new BukkitRunnable() {
                     @Override
                     public void run() {
                        // remove bed
                        for(Block b : teams.getBedBlocks(team))
                           b.setType(Material.AIR, false);
                        
                        // Called after the blocks are cleared, for this team's bed at the broken
                        // location.
                        arena.destroyBed(player, block.getLocation(), team);
                     }
                  }.runTaskLater(MBedwars.plugin, 0L);
                  return;
               }
            }
            
            // rescueplatform handling
            if(BlockData.fromBlock(block).matches(ConfigValue.rescueplatform_material)) {
               // The platform block is removed one tick later instead of being broken normally, so
               // it drops nothing.
               event.setCancelled(true);
               
               new BukkitRunnable() {
                  @Override
                  public void run() {
                     event.getBlock().setType(Material.AIR);
                  }
               }.runTaskLater(MBedwars.plugin, 1L);
               return;
            }
            
            if(arena.isProtected(block.getLocation())) {
               event.setCancelled(true);
               return;
            }
            
            // handling of drops that differ from the block's material
            if(ConfigValue.unusual_blockdrops_handling != ConfigValue.UnusualBlockDropHandling.KEEP) {
               // Set when any drop differs from the block's own type.
               boolean replace_with_blockmaterial = false;
               
               for(ItemStack is : block.getDrops())
                  if(is.getType() != block.getType()) {
                     replace_with_blockmaterial = true;
                     break;
                  }
               
               if(replace_with_blockmaterial) {
                  final Material type = block.getType();
                  
                  new BukkitRunnable() {
                     @Override
                     public void run() {
                        // If the block is still there a tick later, the break did not happen, so
                        // no drops are touched.
                        if(block.getType() != Material.AIR)
                           return;
                        
                        // Nothing is dropped in place of the items unless fresh drops were
                        // actually removed.
                        if(removeNearbyDrops(event.getBlock()) == 0)
                           return;
                        
                        // drop the block's own material instead
                        if(ConfigValue.unusual_blockdrops_handling == ConfigValue.UnusualBlockDropHandling.REPLACE_WITH_BLOCK_MATERIAL)
                           event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation().add(0.5, 0.f, 0.5), new ItemStack(type, 1));
                     }
                  }.runTaskLater(MBedwars.plugin, 1L);
               }
            }
            
            // remove the broken block's entry from the arena's stored blocks
            for(Map.Entry<String, ?> entry : arena.storedBlocks.entrySet()) {
               // Stored keys are XYZ strings, so each key is parsed and compared by coordinates.
               XYZ coords = XYZ.valueOf(block.getLocation());
               
               if(XYZ.ofString(entry.getKey()).equals(coords)) {
                  arena.storedBlocks.remove(entry.getKey());
                  break;
               }
            }
            
            // With this option on, only blocks placed by players can be broken.
            if(ConfigValue.destroyblock_builtbyplayers && !arena.isPlacedByPlayer(block)) {
               event.setCancelled(true);
               return;
            }
            
            Arena2 a = BedwarsUtil.getArenaAt(block.getLocation());
            Material materialNew = Materials.getBlockMaterial(material);
            
            // The break goes through only if the type is placeable and the block lies in the
            // player's own arena.
            if(BedwarsUtil.isPlaceable(block.getType(), materialNew) && a != null && a.equals(arena)) {
               event.setCancelled(false);
               return;
            } else
               event.setCancelled(true);
            
         } else
            event.setCancelled(true);
      } else {
         // A player who is tracked by the plugin but has no arena may not break anything.
         if(ArenaPlayers.players.containsKey(player)) { // player is not in the arena
            event.setCancelled(true);
            return;
         }
         
         Arena2 a = BedwarsUtil.getArenaAt(block.getLocation());
         
         if(a != null) {
            // Outside a game, building in an arena area needs the ArenaBuild permission.
            event.setCancelled(!EntityUtil.hasPermission(player, Permission.ArenaBuild));
         }
      }
   }
   
   /**
    * Removes dropped items that are at most 1 tick old within half a block of the block's centre,
    * and returns how many were removed.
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
