// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.block;

import org.bukkit.OfflinePlayer;
import org.bukkit.SkullType;
import org.bukkit.profile.PlayerProfile;

public interface Skull extends TileState {

    boolean hasOwner();

    String getOwner();

    boolean setOwner(String name);

    OfflinePlayer getOwningPlayer();

    void setOwningPlayer(OfflinePlayer player);

    PlayerProfile getOwnerProfile();

    void setOwnerProfile(PlayerProfile profile);

    BlockFace getRotation();

    void setRotation(BlockFace rotation);

    SkullType getSkullType();

    void setSkullType(SkullType skullType);
}
