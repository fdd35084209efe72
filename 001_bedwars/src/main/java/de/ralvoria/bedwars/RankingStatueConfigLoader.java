/*
 * Reads a legacy ranking statue file, spawns a persistent ranking statue hologram for each valid
 * top-level tree, and then deletes the file. A tree counts only if it has all six keys (place, w,
 * x, y, z, r), names a loaded world, has numeric coordinates and rotation, and has an integer
 * place. Any other tree is skipped without a log message. Unlike the other legacy loaders, nothing
 * is cleared first.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;
import de.ralvoria.bedwars.api.world.hologram.HologramEntity;
import de.ralvoria.bedwars.libraries.configmanager2.ConfigManager;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Config;
import de.ralvoria.bedwars.libraries.configmanager2.objects.Tree;

import org.bukkit.Bukkit;
import org.bukkit.Location;

@Deprecated
public class RankingStatueConfigLoader {

    public static void loadRankingStatues(){
        final ConfigManager file = new ConfigManager(DataFiles.legacyRankingStatuesFile, false);

        if(!file.exists()) return;

        file.load();

        for(Tree tree : file.getRootTree().getTreeChilds()){
            final Config cplace = tree.getConfigChild("place");
            final Config cworld = tree.getConfigChild("w");
            final Config cx = tree.getConfigChild("x");
            final Config cy = tree.getConfigChild("y");
            final Config cz = tree.getConfigChild("z");
            final Config cr = tree.getConfigChild("r");

            if(cplace == null || cworld == null  || cx == null || cy == null || cz == null  || cr == null)
                continue;
            if(Bukkit.getWorld(cworld.getValue()) == null)
                continue;
            if(!NumberFormatter.isDouble(cx.getValue()) || !NumberFormatter.isDouble(cy.getValue()) || !NumberFormatter.isDouble(cz.getValue()) || !NumberFormatter.isDouble(cr.getValue()))
                continue;
            if(!NumberFormatter.isInt(cplace.getValue()))
                continue;

            final int place = Integer.valueOf(cplace.getValue());
            // The r value becomes the yaw and the pitch is always 0; an r of 90.5 gives a yaw of
            // 90.5.
            final Location location = new Location(Bukkit.getWorld(cworld.getValue()), Double.valueOf(cx.getValue()), Double.valueOf(cy.getValue()), Double.valueOf(cz.getValue()), (float) Double.valueOf(cr.getValue()).doubleValue(), 0);

            // spawn hologram
            final HologramEntity hologram = WorldUtil.get(location.getWorld()).spawnHologram(
                    HologramControllerType.RANKING_STATUE,
                    location);
            // The controller is cast to RankingStatueHologramController, which relies on a
            // RANKING_STATUE hologram carrying that type.
            final RankingStatueHologramController hc = (RankingStatueHologramController) hologram.getController();

            hologram.setPersistent(true);

            hc.setPlace(place);
        }

        // Skipped trees are discarded as well, because the file is deleted once the loop ends.
        file.getFile().delete(); // legacy config files are no longer used
    }

}
