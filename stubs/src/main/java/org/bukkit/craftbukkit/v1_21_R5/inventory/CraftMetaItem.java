// Stand-in for CraftBukkit's internals (org.bukkit.craftbukkit.v1_21_R5): item meta as CraftBukkit 1.21.6-1.21.8 keeps it (looked up by name).
package org.bukkit.craftbukkit.v1_21_R5.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

public class CraftMetaItem {

    /** The tags of the item that Bukkit does not know. */
    private final Map<String, Object> unhandledTags = new LinkedHashMap<>();
}
