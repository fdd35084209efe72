/*
 * Keeps stats signs in sync between a config file and the shared sign map. loadSigns rebuilds
 * BedwarsUtil.statsSigns from each subtree of the file and hands any stored ranked player to the
 * given RankingStatueStore. save writes the current map back as one subtree per sign. Both methods
 * use the single static manager and leave it cleared or rebuilt, so the parsed tree is never kept
 * between calls.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.game.stats.RankingStatueStore;
import de.ralvoria.bedwars.game.stats.StatsSign;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;
import de.ralvoria.bedwars.util.BedwarsUtil;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class ConfigFiles {

	public static ConfigManager manager = new ConfigManager(BedwarsUtil.statsSignFile);
	
	public static void loadSigns(RankingStatueStore store){
		manager.load();
		
		// The map is emptied before reading, so signs removed from the file disappear. An entry is
		// skipped as a whole when the world, a coordinate, the place or a present uuid fails its
		// check.
		BedwarsUtil.statsSigns.clear();
		for(Tree tree: manager.getRootTree().getTreeChilds()){
			Config c_place = tree.getConfigChild("place");
			Config c_w = tree.getConfigChild("w");
			Config c_x = tree.getConfigChild("x");
			Config c_y = tree.getConfigChild("y");
			Config c_z = tree.getConfigChild("z");
			Config c_puuid = tree.getConfigChild("puuid");
			Config c_pn = tree.getConfigChild("pn");
			
			if(c_place != null &&
					c_w != null &&
					c_x != null &&
					c_y != null &&
					c_z != null &&
					Bukkit.getWorld(c_w.getValue()) != null &&
					BedwarsUtil.isDouble(c_x.getValue()) &&
					BedwarsUtil.isDouble(c_y.getValue()) &&
					BedwarsUtil.isDouble(c_z.getValue()) &&
					(c_puuid == null || BedwarsUtil.isUUID(c_puuid.getValue())) &&
					BedwarsUtil.isInteger(c_place.getValue())){
				int place = Integer.valueOf(c_place.getValue());
				Location loc = new Location(Bukkit.getWorld(c_w.getValue()),
						Double.valueOf(c_x.getValue()), Double.valueOf(c_y.getValue()), Double.valueOf(c_z.getValue()));
				
				StatsSign rss = new StatsSign(place, loc);
				
				// Keyed by the location string, so two entries at the same spot leave only the
				// last one read.
				BedwarsUtil.statsSigns.put(loc.toString(), rss);
				// A uuid without a name, or a name without a uuid, still adds the sign but sets no
				// ranked player.
				if(c_puuid != null && c_pn != null)
					store.setRankedPlayer(place, new RankingStatueStore.RankedPlayer(UUID.fromString(c_puuid.getValue()), c_pn.getValue()));
			}
		}
		manager.clear();
	}
	
	public static void save(){
		manager.clear();
		manager.addComment("Stay carefully here!");
		for(StatsSign rss: BedwarsUtil.statsSigns.values()){
			// Subtrees get an empty name, because loadSigns reads them by iterating children
			// rather than by name.
			Tree tree = new Tree("", manager.getRootTree());
			
			tree.addChild(new Config("place", tree, rss.getPlace() + ""));
			tree.addChild(new Config("w", tree, rss.getLocation().getWorld().getName()));
			tree.addChild(new Config("x", tree, rss.getLocation().getX() + ""));
			tree.addChild(new Config("y", tree, rss.getLocation().getY() + ""));
			tree.addChild(new Config("z", tree, rss.getLocation().getZ() + ""));
			// puuid and pn are written together, which is what loadSigns needs to restore the
			// player.
			if(rss.getRankedPlayer() != null){
				tree.addChild(new Config("puuid", tree, rss.getRankedPlayer().getPlayerUUID().toString()));
				tree.addChild(new Config("pn", tree, rss.getPlayerName()));
			}
			
			manager.getRootTree().addChild(tree);
		}
		manager.save();
	}
	
}
