// Stand-in for CraftBukkit 1.21-1.21.1's internals (org.bukkit.craftbukkit.v1_21_R1; compile only): chat text.
package org.bukkit.craftbukkit.v1_21_R1.util;

public class CraftChatMessage {
    /**
     * Always null; CraftBukkit parses non-empty text.
     */
    public static net.minecraft.network.chat.IChatBaseComponent fromStringOrNull(String text) {
        return null;
    }
}
