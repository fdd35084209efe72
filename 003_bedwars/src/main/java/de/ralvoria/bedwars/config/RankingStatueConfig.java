/*
 * Restores ranking statues from the ranking file and writes them back. Each tree holds one statue:
 * place, world w, coordinates x/y/z, yaw r, and optionally the ranked player's UUID puuid and name
 * pn. Each valid statue that loads is spawned, updated and added to BedwarsUtil.rankingStatues.
 * When both player keys are present, that player is registered in the given store for the statue's
 * place.
 */
package de.ralvoria.bedwars.config;

import de.ralvoria.bedwars.game.stats.RankingStatue;
import de.ralvoria.bedwars.game.stats.RankingStatueStore;
import de.ralvoria.bedwars.game.stats.RankingStatueStore.RankedPlayer;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;
import de.ralvoria.bedwars.util.BedwarsUtil;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class RankingStatueConfig {
	
	public static ConfigManager statueConfig = new ConfigManager(BedwarsUtil.rankingFile);
	
	public static void loadStatues(RankingStatueStore store){
		statueConfig.load();
		
		for(Tree tree : statueConfig.getRootTree().getTreeChilds()){
			Config place = tree.getConfigChild("place"), world = tree.getConfigChild("w"),
					x = tree.getConfigChild("x"), y = tree.getConfigChild("y"), z = tree.getConfigChild("z"),
					yaw = tree.getConfigChild("r"), uuid = tree.getConfigChild("puuid"),
					name = tree.getConfigChild("pn");
			
			// Trees missing a required key, or naming a world that Bukkit does not return, are
			// skipped without a warning.
			if(place == null || world == null || x == null || y == null ||
					z == null || yaw == null || Bukkit.getWorld(world.getValue()) == null)
				continue;
			
			// Any malformed number skips the whole statue. puuid is only validated when it is
			// present.
			if(!BedwarsUtil.isDouble(x.getValue()) || !BedwarsUtil.isDouble(y.getValue()) || !BedwarsUtil.isDouble(z.getValue()) ||
					!BedwarsUtil.isDouble(yaw.getValue()) ||
					(uuid != null && !BedwarsUtil.isUUID(uuid.getValue())) ||
					!BedwarsUtil.isInteger(place.getValue()))
				continue;
			
			int thePlace = Integer.valueOf(place.getValue());
			Location l = new Location(Bukkit.getWorld(world.getValue()), Double.valueOf(x.getValue()), Double.valueOf(y.getValue()),
					Double.valueOf(z.getValue()), (float)Double.valueOf(yaw.getValue()).doubleValue(), 0f);
			RankingStatue statue = new RankingStatue(RankingStatue.Rank.fromPlace(thePlace), l, null, null);
			
			BedwarsUtil.rankingStatues.add(statue);
			statue.spawn();
			statue.update();
			
			if(uuid != null && name != null)
				store.setPlayer(thePlace, new RankedPlayer(UUID.fromString(uuid.getValue()), name.getValue()));
		}
		
		// The parsed tree is dropped once the statues exist; save rebuilds the file from
		// rankingStatues.
		statueConfig.clear();
	}
	
	public static void save(){
		statueConfig.clear();
		statueConfig.addComment("Stay carefully here!");
		
		for(RankingStatue rs : BedwarsUtil.rankingStatues){
			// Each statue gets an unnamed section, which works because load only iterates the
			// root's children and never looks them up by name.
			Tree tree = new Tree("", statueConfig.getRootTree());
			
			tree.addChild(new Config("place", tree, rs.getPlace()+""));
			tree.addChild(new Config("w", tree, rs.getLocation().getWorld().getName()));
			tree.addChild(new Config("x", tree, rs.getLocation().getX()+""));
			tree.addChild(new Config("y", tree, rs.getLocation().getY()+""));
			tree.addChild(new Config("z", tree, rs.getLocation().getZ()+""));
			tree.addChild(new Config("r", tree, rs.getLocation().getYaw()+""));
			
			// Both player keys are written only when a ranked player exists, and load needs both
			// of them to restore the player.
			if(rs.getRankedPlayer() != null){
				tree.addChild(new Config("puuid", tree, rs.getRankedPlayer().getPlayerUUID().toString()));
				tree.addChild(new Config("pn", tree, rs.getPlayerName()));
			}
			
			statueConfig.getRootTree().addChild(tree);
		}
		
		statueConfig.save();
	}
}
