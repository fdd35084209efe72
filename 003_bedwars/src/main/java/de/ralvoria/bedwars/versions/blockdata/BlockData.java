/*
 * Hides how block states are stored on different server versions behind one interface. The static
 * factories pick LegacyBlockData (material plus a data byte) on version 12 or lower and
 * ModernBlockData otherwise, so callers never choose the class themselves.
 */
package de.ralvoria.bedwars.versions.blockdata;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.versions.Version;

import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Block;

public interface BlockData {

	Material getMaterial();

	/**
	 * Placing always applies physics; use applyToBlock with false to skip it.
	 */
	default void placeAt(final Block block){
		applyToBlock(block, true);
	}

	void applyToBlock(Block block, boolean applyPhysics);

	String getAsString();

	boolean isSimilarTo(BlockData bd);

	BlockData withColor(DyeColor color);

	@Nullable
	static BlockData fromString(String s){
		if(Version.getCurrent().getVersionNumber() <= 12)
			return LegacyBlockData.fromString(s);
		else
			return ModernBlockData.fromString(s);
	}

	static BlockData fromBlock(Block block){
		if(Version.getCurrent().getVersionNumber() <= 12)
			return LegacyBlockData.fromBlock(block);
		else
			return ModernBlockData.fromBlock(block);
	}

	static BlockData fromMaterial(Material material){
		// Unlike fromString, the legacy branch uses the material as given, with data 0 and no
		// toCurrentMaterial conversion.
		if(Version.getCurrent().getVersionNumber() <= 12)
			return new LegacyBlockData(material);
		else
			return ModernBlockData.fromMaterial(material);
	}
}
