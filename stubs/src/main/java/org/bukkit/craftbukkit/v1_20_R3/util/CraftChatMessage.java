// Stand-in for CraftBukkit 1.20.3-1.20.4's internals (org.bukkit.craftbukkit.v1_20_R3; compile only): chat text.
package org.bukkit.craftbukkit.v1_20_R3.util;

public class CraftChatMessage {
    /**
     * Always null; CraftBukkit parses non-empty text.
     */
    public static net.minecraft.network.chat.IChatBaseComponent fromStringOrNull(String text) {
        return null;
    }
}
