/*
 * Player-head textures, each read from a bundled resource named after its constant and applied to
 * skull items or placed skull blocks. The texture text is loaded lazily on first use and then
 * kept. Each constant gets a random profile UUID when the enum is initialized, so it stays the
 * same for the rest of the run.
 */
package de.ralvoria.bedwars;

import java.io.IOException;
import java.util.UUID;

import org.bukkit.block.Skull;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

public enum SkullType2 {

	GLOBE,
	FRAMED_CUBE,
	DARK_QUESTIONMARK,
	IRON_STEVE,
	GREEN_PLUS,
	RED_MINUS,
	GREEN_BALL,
	RED_BALL,
	YELLOW_BALL,
	NUMBER_SLICK_1,
	NUMBER_SLICK_2,
	;

	private final UUID uuid;
	private String skinData;

	SkullType2(){
		// A new random UUID on every server start, shared by all items and blocks of this head
		// type.
		this.uuid = UUID.randomUUID();
	}

	/**
	 * Loads "skulls/" plus the lowercase constant name once. If loading fails, the field stays
	 * null and the next call tries again.
	 */
	public String getSkinData(){
		if(this.skinData != null)
			return this.skinData;

		try{
			// Decoded with the platform default charset, since no charset is given.
			this.skinData = new String(IOUtil.readBytes(MBedwars.instance.getResource("skulls/" + name().toLowerCase()), -1, true));
		}catch(Exception e){
			e.printStackTrace();
		}

		return this.skinData;
	}

	private ItemStack applySkinToItem(ItemStack item){
		final SkullMeta meta = (SkullMeta) item.getItemMeta();
		ServerVersion.getNms().setSkullMetaTexture(meta, getSkinData(), this.uuid);
		item.setItemMeta(meta);
		return item;
	}

	public void applySkinToBlock(Skull skull){
		ServerVersion.getNms().setSkullTexture(skull, getSkinData(), this.uuid);
	}

	public ItemStack toItemStack(){
		// Creates a fresh player-head item and applies this type's texture and UUID to it.
		return applySkinToItem(ItemFactory.create(MaterialMapping.PLAYER_HEAD_ITEM));
	}
}
