package de.ralvoria.bedwars.api.world.block;

import de.ralvoria.bedwars.api.world.WorldStorage;
import de.ralvoria.bedwars.tools.PersistentStorage;

import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.metadata.Metadatable;

/**
 * A block that the plug-in keeps track of and renders itself, e.g. a sign that shows an arena.
 */
public interface SpecialBlock extends Metadatable {
	
	BlockType getType();
	
	WorldStorage getWorld();
	
	int getX();
	
	/**
	 * The height is kept as a short, x and z as int.
	 */
	short getY();
	
	int getZ();
	
	/**
	 * May load the chunk on the calling thread; asBukkitAsync exists to avoid that.
	 */
	Block asBukkit();
	
	/**
	 * Gets the Bukkit block without loading its chunk on the calling thread.
	 */
	void asBukkitAsync(Consumer<Block> callback);
	
	/**
	 * Whether the block is still registered in its world.
	 */
	boolean exists();
	
	/**
	 * @return false when it wasn't registered anymore
	 */
	boolean remove();
	
	/**
	 * Renders the block anew.
	 */
	void update();
	
	/**
	 * Receives the player together with the Bukkit event of the interaction.
	 */
	void onInteract(Player player, PlayerInteractEvent event);
	
	/**
	 * Data that is saved together with the block.
	 */
	PersistentStorage getPersistentStorage();
}
