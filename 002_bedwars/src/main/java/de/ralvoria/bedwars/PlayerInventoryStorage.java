/*
 * Reads a player's stored PlayerData from a per-UUID file in the plugin's data folder using Java
 * object deserialization. When no stored data is requested it returns null, optionally clearing
 * the live inventory first.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.game.inventory.PlayerData;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.UUID;

import org.bukkit.entity.Player;

@Deprecated
public class PlayerInventoryStorage {

    @Nullable
    public static PlayerData load(Player p, boolean exists, boolean clearInv) throws Exception{
        // The caller decides through exists whether the file is read; a missing or unreadable file
        // then surfaces as the thrown exception.
        if(exists){
            final FileInputStream file = new FileInputStream(getDataFile(p.getUniqueId()));
            final ObjectInputStream in = new ObjectInputStream(file);

            final PlayerData data = (PlayerData)in.readObject();

            in.close();

            return data;
        }else if(clearInv){
            p.getInventory().clear();

            return null;
        }else
            return null;
    }

    public static File getDataFile(UUID uuid){
        return new File(BedwarsAPI.getPlugin().getDataFolder(), "data/playerinvs/" + uuid + ".yml");
    }
}
