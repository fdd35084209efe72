/*
 * Provides world-level helpers built on the Bukkit API. They cover an empty chunk generator,
 * placing bed halves, setting follow range and movement speed, stripping attribute modifiers from
 * items, and restoring player attribute snapshots made by ChestAdapter.getAttributeSnapshots.
 * Chunk ticket handling stays abstract and is implemented in ChunkAdapter.
 */
package de.ralvoria.bedwars;

import com.google.common.collect.Multimap;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attributable;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Bed;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public abstract class WorldAdapter extends BlockDataAdapter{

	public WorldAdapter(int protocolVersion){
		super(protocolVersion);
	}

	public abstract boolean addChunkTicket(World world, int x, int z, Plugin plugin);

	public abstract boolean removeChunkTicket(World world, int x, int z, Plugin plugin);

	public ChunkGenerator createChunkGenerator(){
		// The generator has no populators, allows spawning anywhere and returns fresh chunk data
		// from createChunkData(world) for each chunk; since it sets no blocks, worlds made with it
		// start empty.
		return new ChunkGenerator(){

			@Override
			public List<BlockPopulator> getDefaultPopulators(World arg0){
				return Arrays.asList();
			}

			@Override
			public boolean canSpawn(World world, int x, int z){
				return true;
			}

			@Override
			public ChunkData generateChunkData(World world, Random random, int x, int z, BiomeGrid biome){
				return createChunkData(world);
			}

			public boolean isAvailable(){
				return true;
			}
		};
	}

	/**
	 * Sets the facing of a bed block and whether it is the head or the foot part
	 */
	@Override // block
	public void setBedFacing(Block bed, BlockFace face, boolean head){
		// The cast is unchecked, so the block must already be a bed.
		final Bed data = (Bed) bed.getBlockData();

		data.setFacing(face);
		data.setPart(head ? Bed.Part.HEAD : Bed.Part.FOOT);

		// Physics is off, so neighbouring blocks get no update while only one half of the bed
		// exists.
		bed.setBlockData(data, false);
	}

	@Override
	public void setFollowRange(Entity entity, double value){
		final AttributeInstance attribute = ((Attributable) entity).getAttribute(Attribute.GENERIC_FOLLOW_RANGE);

		// Entities without this attribute are left unchanged; setMovementSpeed works the same way.
		if(attribute == null)
			return;

		attribute.setBaseValue(value);
	}

    @Override
	public void setMovementSpeed(Entity entity, double value){
        final AttributeInstance attribute = ((Attributable) entity).getAttribute(Attribute.GENERIC_MOVEMENT_SPEED);

        if(attribute == null)
        	return;

        attribute.setBaseValue(value);
    }

	@Override
	public ItemStack clearAttributeModifiers(ItemStack stack){
		// A null stack, or one without meta, returns null; a stack whose meta reports no modifiers
		// is returned unchanged.
		if(stack == null)
			return null;

		final ItemMeta meta = stack.getItemMeta();

		if(meta == null)
			return null;

		final Multimap<Attribute, AttributeModifier> modifiers = meta.getAttributeModifiers();

		if(modifiers == null)
			return stack;

		// Removing by attribute drops every modifier on that attribute. The meta must then be set
		// back on the stack, because getItemMeta returns a copy.
		modifiers.keySet().forEach(meta::removeAttributeModifier);

		stack.setItemMeta(meta);

		return stack;
	}

	@Override
	public void setAttributeSnapshots(Player p, List<AttributeData> attributeDataList){
		// An empty list changes nothing.
		if(attributeDataList.isEmpty())
			return;

		final Attribute[] allAttributes = Attribute.values();

		for(AttributeData data:attributeDataList){
			// For example, attribute.name.generic.max_health becomes the key
			// minecraft:generic.max_health.
			final NamespacedKey key = NamespacedKey.minecraft(data.getName().replace("attribute.name.", "")); // strip the prefix that getAttributeSnapshots adds

			// find the attribute
			Attribute attrib = null;

			// A linear search over all attributes finds the one whose key matches.
			for(Attribute e:allAttributes){
				if(e.getKey().equals(key)){
					attrib = e;
					break;
				}
			}

			// Snapshots that name an unknown attribute, or one the player lacks, are skipped.
			if(attrib != null){
				// get the current attribute
				final AttributeInstance instance = p.getAttribute(attrib);

				if(instance == null)
					continue;

				// set base value
				instance.setBaseValue(data.getBaseValue());

				// remove all modifiers
				for(AttributeModifier m:instance.getModifiers())
					instance.removeModifier(m);

				// re-register modifiers
				for(AttributeData.Modifier m:data.getModifiers()){
					// Existing modifiers were removed first, so the instance ends up with exactly
					// the saved ones; operations are converted back by enum name, the reverse of
					// getAttributeSnapshots.
					instance.addModifier(new AttributeModifier(
						m.getId(),
						m.getName(),
						m.getAmount(),
						AttributeModifier.Operation.valueOf(m.getOperation().name())
					));
				}
			}
		}
	}
}
