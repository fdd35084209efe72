// Stand-in for the Bukkit API (no registry here serves it): the server's version-bound helpers (legacy materials).
package org.bukkit;

import org.bukkit.material.MaterialData;

public interface UnsafeValues {

    /** The legacy material that the modern one stands for (itself where there is none). */
    Material toLegacy(Material material);

    /** The modern material of a legacy type with its data byte. */
    Material fromLegacy(MaterialData material);
}
