package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.World;

/**
 * Stores and loads arena worlds through a slime world plug-in; one implementation per version of
 * that plug-in's API.
 */
public interface WorldHandler {

	/** Wraps the plug-in's world properties (or null for defaults) for storing them with an arena. */
	WorldDataHolder wrapProperties(@Nullable Object properties);

	boolean isWorldLoaded(World world);

	/** Writes the loaded world into the file. */
	void saveWorld(World world, File destFile, WorldDataHolder propertyHolder) throws Exception;

	/** Loads the world from the file; the callback gets the failure, if any. */
	void loadWorld(String worldId, File sourceFile, WorldDataHolder propertyHolder, Consumer<Optional<Exception>> doneFn);

	/** Like loadWorld, but does nothing when a world of that name is loaded already. */
	void loadWorldSafely(String worldId, File sourceFile, WorldDataHolder propertyHolder, Consumer<Optional<Exception>> doneFn);

	/** The file in which the plug-in keeps the world. */
	File getWorldFile(World world);
}
