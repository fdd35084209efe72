/*
 * Builds attribute snapshots against the attribute registry. getAttributeSnapshotsWhere walks
 * every registered attribute the player has and asks the abstract getModifierTargets which
 * modifier identities count. It then filters and converts the modifiers and records the base value
 * under an "attribute.name." name, which applyAttributes later strips. The class also animates
 * lidded blocks open and closed.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.AttributeData.Modifier2.UuidModifier;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.BlockState;
import org.bukkit.block.Lidded;
import org.bukkit.entity.Player;

public abstract class ServerAdapter extends BiomeVersionAdapter {

    public ServerAdapter(int threadPoolThreads) {
        super(threadPoolThreads);
    }

    public abstract Set<Object> getModifierTargets(AttributeInstance instance);

    @Override
    protected @Nullable Attribute findAttribute(NamespacedKey key) {
        return Registry.ATTRIBUTE.get(key);
    }

    /**
     * filter receives each modifier together with the targets set for its attribute, and converter
     * turns each kept modifier into a snapshot entry.
     */
    @SuppressWarnings("deprecation")
    protected List<AttributeData> getAttributeSnapshotsWhere(Player p, BiPredicate<AttributeModifier, Collection<Object>> filter, Function<AttributeModifier, AttributeData.Modifier2> converter) {
        final List<AttributeData> attributeData = new ArrayList<>();

        Registry.ATTRIBUTE.forEach(attribute -> {
            final AttributeInstance instance = p.getAttribute(attribute);

            if (instance == null)
                return;

            final Set<Object> targets = this.getModifierTargets(instance);

            final List<AttributeData.Modifier2> modifiers = new ArrayList<>(instance.getModifiers().size());

            for(AttributeModifier modifier: instance.getModifiers()){
                if(!filter.test(modifier, targets))
                    continue;

                modifiers.add(converter.apply(modifier));
            }

            // An attribute is recorded with its base value even when no modifier passed the
            // filter, so restoring it still resets the base value and clears its modifiers.
            attributeData.add(new AttributeData("attribute.name." + getKeyOf(attribute).getKey(), instance.getBaseValue(), modifiers));
        });

        return attributeData;
    }

    @Override
    public List<AttributeData> getAttributeSnapshots(Player p){
        // Keeps modifiers whose UUID is among the targets and copies UUID, name, amount and
        // operation, the last matched by enum name. These are the same fields
        // applyAttributeSnapshots feeds back into the AttributeModifier constructor.
        return this.getAttributeSnapshotsWhere(p,
                (modifier, targets) -> targets.contains(modifier.getUniqueId()),
                modifier -> new UuidModifier(modifier.getUniqueId(), modifier.getName(),
                        modifier.getAmount(),
                        AttributeData.Modifier2.Operation.valueOf(modifier.getOperation().name())
                ));
    }

    @Override
    public void simulateChestOpening(World world, int x, int y, int z){
        final BlockState blockState = world.getBlockAt(x, y, z).getState();

        // Blocks whose state isn't Lidded are ignored; update(true) forces the changed state back
        // onto the block.
        if(blockState instanceof Lidded){
            ((Lidded) blockState).open();
            blockState.update(true);
        }
    }

    @Override
    public void simulateChestClosing(World world, int x, int y, int z){
        final BlockState blockState = world.getBlockAt(x, y, z).getState();

        if(blockState instanceof Lidded){
            ((Lidded) blockState).close();
            blockState.update(true);
        }
    }
}
