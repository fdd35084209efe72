/*
 * A fixed set of custom head textures, each read from the plugin resource "skulls/<lowercase
 * constant name>" and cached on first use. The texture is written into an item's NBT string, or
 * given to a placed skull through the version adapter.
 */
package de.ralvoria.bedwars;

import java.io.IOException;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.block.Skull;
import org.bukkit.inventory.ItemStack;

public enum SkullType2 {

	GLOBE,
	FRAMED_CUBE,
	DARK_QUESTIONMARK,
	IRON_STEVE,
	GREEN_PLUS,
	RED_MINUS,
	GREEN_BALL,
	RED_BALL,
	NUMBER_SLICK_1,
	NUMBER_SLICK_2;

	/**
	 * Random per constant on each server start, so every head of one type shares this owner Id.
	 */
	private UUID uniqueId = UUID.randomUUID();
	private String skinTexture;

	/**
	 * Decodes with the platform default charset. If reading fails, the field stays null and the
	 * next call retries.
	 */
	public String getTexture(){
		if (skinTexture != null)
			return skinTexture;

		try{
			skinTexture = new String(FileIO.readBytes(MBedwars.instance.getResource("skulls/" + name().toLowerCase()), -1, true));
		}catch (IOException e){
			e.printStackTrace();
		}

		return skinTexture;
	}

	public ItemStack applyToItem(ItemStack item){
		final String randomization;

		// Up to minor version 15 the Id is a quoted UUID string. Later versions take an int array
		// built from the two 64-bit halves, split into four ints in the order shown.
		if (VersionAdapter.getServerInfo().getMinorVersion() <= 15)
			randomization = "\"" + uniqueId + "\"";
		else
			randomization = "[I;" + BitPacking.lowInt(uniqueId.getMostSignificantBits()) + ","
					+ BitPacking.highInt(uniqueId.getMostSignificantBits()) + ","
					+ BitPacking.lowInt(uniqueId.getLeastSignificantBits()) + ","
					+ BitPacking.highInt(uniqueId.getLeastSignificantBits()) + "]";

		return Bukkit.getUnsafe().modifyItemStack(item,
												  "{SkullOwner:{Id:" + randomization + ",Properties:{textures:[{Value:\"" + getTexture() + "\"}]}}}");
	}

	public void applyToSkull(Skull skull){
		VersionAdapter.getServerInfo().setSkullTexture(skull, getTexture());
	}

	public ItemStack createItem(){
		return applyToItem(ItemBuilder.toItemStack(ItemType.PLAYER_HEAD_ITEM));
	}
}
