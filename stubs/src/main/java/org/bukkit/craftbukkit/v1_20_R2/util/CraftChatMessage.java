// Stand-in for CraftBukkit 1.20.2's internals (org.bukkit.craftbukkit.v1_20_R2; compile only): chat text.
package org.bukkit.craftbukkit.v1_20_R2.util;

public class CraftChatMessage {
    /**
     * Always null; CraftBukkit parses non-empty text.
     */
    public static net.minecraft.network.chat.IChatBaseComponent fromStringOrNull(String text) {
        return null;
    }
}
