/*
 * Declares a named, plug-in-owned strategy that picks one arena from a list, given the previous
 * arena, or returns null when none fits.
 */
package de.ralvoria.bedwars.api.arena.picker;

import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.List;

import org.bukkit.plugin.Plugin;

public interface ArenaSelector {

	Plugin getPlugin();

	@Nullable RemoteArena run(List<? extends RemoteArena> arenas, @Nullable RemoteArena prevArena);

	ArenaSelectorType getType();

	String getName();
}
