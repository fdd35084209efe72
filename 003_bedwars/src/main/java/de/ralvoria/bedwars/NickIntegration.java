/*
 * Abstract base for nick hooks; both lookups may return null, which the subclasses here return
 * when they have no name to report.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;

public abstract class NickIntegration extends Integration {

	public abstract @Nullable String getNickName2(Player player);

	public abstract @Nullable String getRealName2(Player player);
}
