// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): chat text to Minecraft components.
package org.bukkit.craftbukkit.v1_21_R5.util;

import net.minecraft.network.chat.IChatBaseComponent;

public class CraftChatMessage {

    /** The component of the (legacy formatted) text, or null for null or empty text. */
    public static IChatBaseComponent fromStringOrNull(String text) {
        return text == null || text.isEmpty() ? null : IChatBaseComponent.b(text);
    }
}
