/*
 * Adds attribute, key and bed handling on top of BlockDataVersionAdapter and declares chunk
 * tickets for subclasses to supply. Attribute snapshots come in through applyAttributeSnapshots,
 * which hands them to applyAttributes. That method resolves each snapshot name to an Attribute
 * through findAttribute, resets the player's instance, and passes each UuidModifier to a callback
 * that builds a Bukkit modifier by reflection. Follow range and movement speed go through
 * getAttributeByName, a reflective enum valueOf. It also swaps in its own empty-world chunk
 * generator.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.Annotations.ExtensionMarker;
import de.ralvoria.bedwars.AttributeData.Modifier2.AbstractModifier;
import de.ralvoria.bedwars.AttributeData.Modifier2.UuidModifier;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.Keyed;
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
import org.bukkit.plugin.Plugin;

public abstract class AttributeVersionAdapter extends BlockDataVersionAdapter {

    public AttributeVersionAdapter(int threadPoolThreads) {
        super(threadPoolThreads);
    }

    abstract public boolean addChunkTicket(World world, int x, int z, Plugin plugin);
    abstract public boolean removeChunkTicket(World world, int x, int z, Plugin plugin);

    /**
     * Precondition: keyedObject must implement Keyed, otherwise the cast throws
     * ClassCastException.
     */
    public NamespacedKey getNamespacedKey(Object keyedObject){
        return ((Keyed) keyedObject).getKey();
    }

    protected NamespacedKey getKeyOf(Keyed keyed){
        return keyed.getKey();
    }

    /**
     * Turns the key's path into an enum-style name, so "generic.max_health" becomes
     * "GENERIC_MAX_HEALTH"; the namespace is dropped.
     */
    protected String getKeyName(Keyed keyed){
        return keyed.getKey().getKey().replace(".", "_").toUpperCase();
    }

    public org.bukkit.generator.ChunkGenerator createChunkGenerator(){
        return new AttributeChunkGenerator();
    }

    /**
     * Precondition: the block must already hold bed data, or the cast throws. Physics is off so
     * that writing one half doesn't set off neighbour updates while the other half is still
     * missing.
     */
    @Override
    public void setBedOrientation(Block block, BlockFace facing, boolean isHead){
        final Bed bed = (Bed) block.getBlockData();
        bed.setFacing(facing);
        bed.setPart(isHead ? Bed.Part.HEAD : Bed.Part.FOOT);

        block.setBlockData(bed, false);
    }

    @Override
    public void setFollowRange(Entity e, double range){
        // The entity must be Attributable or the cast throws; an unknown name makes
        // getAttributeByName throw, while an entity lacking the attribute is left untouched.
        final AttributeInstance attribute = ((Attributable) e).getAttribute(getAttributeByName("GENERIC_FOLLOW_RANGE"));

        if(attribute != null)
            attribute.setBaseValue(range);
    }

    @Override
    public void setMovementSpeed(Entity e, double speed){
        final AttributeInstance attribute = ((Attributable) e).getAttribute(getAttributeByName("GENERIC_MOVEMENT_SPEED"));

        if(attribute != null)
            attribute.setBaseValue(speed);
    }

    /**
     * Linear scan over every Attribute constant, comparing full namespaced keys; returns null when
     * nothing matches. ServerAdapter replaces this with a registry lookup.
     */
    protected @Nullable Attribute findAttribute(NamespacedKey key){
        for(Attribute a:Attribute.values()){
            if(getKeyOf(a).equals(key))
                return a;
        }

        return null;
    }

    /**
     * Callers pass the modifier subclass to keep and a consumer that attaches each one; snapshots
     * whose attribute can't be resolved, or that the player lacks, are skipped.
     */
    @SuppressWarnings("deprecation")
    protected <T extends AbstractModifier> void applyAttributes(Player p, List<AttributeData> attributeData, Class<T> attributeClass, BiConsumer<T, AttributeInstance> consumer){
        if(attributeData.isEmpty())
            return;

        for(AttributeData data:attributeData){
            // Snapshot names carry the "attribute.name." prefix that ServerAdapter writes, so
            // "attribute.name.generic.max_health" becomes the key minecraft:generic.max_health.
            final Attribute attribute = this.findAttribute(NamespacedKey.minecraft(data.getName().replace("attribute.name.", "")));

            if(attribute == null)
                continue;

            final AttributeInstance instance = p.getAttribute(attribute);

            if(instance == null)
                continue;

            instance.setBaseValue(data.getBaseValue());
            // Existing modifiers are cleared after the base value is set, so the instance ends up
            // matching the snapshot instead of stacking on whatever the player already had.
            instance.getModifiers().forEach(instance::removeModifier);

            data.modifiersOfType(attributeClass).forEachRemaining(modifier -> consumer.accept(modifier, instance));
        }
    }

    @Override
    public void applyAttributeSnapshots(Player p, List<AttributeData> attributeData){
        this.applyAttributes(p, attributeData, UuidModifier.class, (modifier, instance) ->  {
            try{
                // The constructor taking (UUID, name, amount, operation) is found by reflection,
                // and operations map across by enum name. Any failure is rethrown unchecked, which
                // stops the remaining snapshots from being applied.
                instance.addModifier((AttributeModifier) AttributeModifier.class.getConstructor(UUID.class, String.class, double.class, AttributeModifier.Operation.class)
                      .newInstance(modifier.getId(), modifier.getName(), modifier.getAmount(), AttributeModifier.Operation.valueOf(modifier.getOperation().name())));
            }catch(Exception e){
                throw new RuntimeException(e);
            }
        });
    }

    // resolved reflectively through the static valueOf method
    private Attribute getAttributeByName(final String name){
        try{
            return (Attribute) Attribute.class.getMethod("valueOf", String.class).invoke(null, name);
        }catch(Exception e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Generator for an empty world: each chunk is the untouched ChunkData from createChunkData, no
     * populators run, spawning is allowed anywhere, and chunks may be generated in parallel.
     */
    @ExtensionMarker
    static class AttributeChunkGenerator extends org.bukkit.generator.ChunkGenerator {

        private AttributeChunkGenerator() {}

        @Override
        public List<BlockPopulator> getDefaultPopulators(World world) {
            return Collections.emptyList();
        }

        @Override
        public ChunkGenerator.ChunkData generateChunkData(World world, Random random, int chunkX, int chunkZ, BiomeGrid biome) {
            return createChunkData(world);
        }

        @Override
        public boolean canSpawn(World world, int x, int z) {
            return true;
        }

        @Override
        public boolean isParallelCapable() {
            return true;
        }
    }
}
