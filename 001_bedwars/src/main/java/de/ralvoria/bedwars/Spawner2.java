/*
 * Holds one drop type's definition: its id, singular and plural names, icon, dropped items, drop
 * interval, spawn effects and an optional custom handler looked up in the drop type registry.
 * Dropped items are kept twice at matching indexes, once as configured and once as display copies
 * that carry the spawner's name when unnamed, and changing either name rebuilds the copies. The
 * item getters and setters clone, so callers don't share stored stacks through them. The drop
 * interval is a fixed number or an expression with {teams} and {teamplayers} worked out per arena.
 * Holding amounts come from the custom handler or from counting complete sets of the dropped
 * items.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.game.spawner.CustomDropTypeHandler;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.VarParticle;
import de.ralvoria.bedwars.tools.VarSound;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Spawner2 implements DropType{

    /**
     * Shared default icon; getIcon hands out clones, so the getter can't alter it.
     */
    private static final ItemStack DEFAULT_ICON = new ItemStack(Material.STONE);

    @Getter private final String id;
    @Getter private String configName, configPluralName;
    private ItemStack icon = DEFAULT_ICON;
    /**
     * Display copies built by setConfigDroppingMaterials, at the same indexes as
     * configDroppingMaterials.
     */
    public ItemStack[] droppingMaterials = new ItemStack[0];
    private ItemStack[] configDroppingMaterials = new ItemStack[0];
    private ItemStack hologramMaterial;
    /**
     * Set when the expression parses as a plain number, and null means the expression is worked
     * out per arena.
     */
    private Double dropDurationValue;
    @Getter private String dropDurationExpression;
    @Getter @Setter private VarSound spawnSound;
    @Getter @Setter private VarParticle spawnEffect;
    @Getter @Setter private int spawnRadius;
    @Getter @Setter private boolean tranquil;
    @Getter @Setter private boolean merging;
    @Getter @Setter private int maxNearbyItems, spawnAtStart;
    @Getter private CustomDropTypeHandler customHandler;
    @Getter private String customHandlerId;
    @Getter @Setter private ConfigurationSection customHandlerConfig;

    public Spawner2(String id, String configName, String configPluralName){
        Validate.notNull(id, "id");
        Validate.notNull(configName, "configName");

        this.id = id;
        this.configName = configName;
        // A null plural falls back to the singular name.
        this.configPluralName = (configPluralName != null ? configPluralName : configName);
    }

    @Override
    public String getName(CommandSender sender){
        return MessageBuilder.ofString(configName).done(sender);
    }

    @Override
    public String getName(@Nullable CommandSender sender, int amount){
        // Only amounts above 1 use the plural, so 0 and 1 both give the singular.
        if(amount > 1)
            return getPluralName(sender);

        return getName(sender);
    }

    @Override
    public String getPluralName(@Nullable CommandSender sender){
        return MessageBuilder.ofString(configPluralName).done(sender);
    }

    @Override
    public void setConfigName(String name){
        Validate.notNull(name, "name");

        // An unchanged name skips the rebuild.
        if(configName.equals(name))
            return;

        configName = name;

        setConfigDroppingMaterials(configDroppingMaterials); // update the names
    }

    @Override
    public void setConfigPluralName(String name){
        Validate.notNull(name, "name");

        if(configPluralName.equals(name))
            return;

        configPluralName = name;

        setConfigDroppingMaterials(configDroppingMaterials); // update the names
    }

    @Override
    public ItemStack[] getDroppingMaterials(){
        ItemStack[] items = new ItemStack[droppingMaterials.length];

        for(int i = 0; i < droppingMaterials.length; i++)
            items[i] = droppingMaterials[i].clone();

        return items;
    }

    @Override
    public ItemStack[] getConfigDroppingMaterials(){
        ItemStack[] items = new ItemStack[configDroppingMaterials.length];

        for(int i = 0; i < configDroppingMaterials.length; i++)
            items[i] = configDroppingMaterials[i].clone();

        return items;
    }

    @Override
    public void setConfigDroppingMaterials(ItemStack[] items){
        Validate.notNullDeep(items, "droppingMaterials");

        // Both arrays are replaced rather than edited in place, with one slot per input item.
        configDroppingMaterials = new ItemStack[items.length];
        droppingMaterials = new ItemStack[items.length];

        for(int i = 0; i < items.length; i++){
            // The first clone is stored as the config copy, and the second clone below is the one
            // edited for display, so the config copy keeps its original meta.
            ItemStack item = items[i].clone();
            ItemMeta meta;

            configDroppingMaterials[i] = item;

            item = item.clone();
            meta = item.getItemMeta();

            // A custom name stays, the marker "%VANILLA%" becomes an empty name, and an unnamed
            // item gets the spawner's name.
            if(meta.hasDisplayName()){
                if(meta.getDisplayName().equals("%VANILLA%")) // empty name
                    meta.setDisplayName("");
            }else
                meta.setDisplayName(getName());

            item.setItemMeta(meta);
            droppingMaterials[i] = item;
        }
    }

    @Override
    public ItemStack getIcon(){
        return icon.clone();
    }

    @Override
    public double getDropDuration(Arena arena){
        if(dropDurationValue != null)
            return dropDurationValue;

        // The arena must be backed by an Arena2, or the cast throws ClassCastException.
        Arena2 arena2 = (Arena2) arena.getNative();
        String teamAmount = String.valueOf(arena2.getTeamManager().getEnabledTeams().size());
        String teamPlayers = String.valueOf(arena2.getPlayersPerTeam());
        // For example, with 4 enabled teams and 2 players per team, "{teams}*{teamplayers}"
        // becomes "4*2" before parsing.
        String expression = getDropDurationExpression()
                .replace("{teams}", teamAmount)
                .replace("{teamplayers}", teamPlayers);
        Double d = NumberFormatter.parseDoubleExpression(expression);

        if(d != null)
            return d;
        // An expression that doesn't parse gives 8.0.
        return 8.0;
    }

    @Override
    public void setDropDuration(double duration){
        // Goes through the expression setter, so the expression and the parsed value stay
        // consistent.
        setDropDurationExpression(String.valueOf(duration));
    }

    @Override
    public void setDropDurationExpression(String expression){
        Validate.notNull(expression, "expression");

        dropDurationExpression = expression;
        dropDurationValue = NumberFormatter.parseDouble(expression);
    }

    @Override
    public void setIcon(ItemStack item){
        Validate.notNull(item, "icon");

        icon = item.clone();
    }

    @Override
    public ItemStack getHologramMaterial(){
        return (hologramMaterial != null ? hologramMaterial.clone() : null);
    }

    @Override
    public void setHologramMaterial(ItemStack item){
        hologramMaterial = (item != null ? item.clone() : null);
    }

    @Override
    public void setCustomHandlerId(String id){
        if(id == null){
            customHandler = null;
            customHandlerId = null;
            return;
        }

        final Optional<Registries.RegistryEntry<CustomDropTypeHandler>> opHandler =
            Registries.dropTypeHandlers.find(id);

        // The id is kept even when no handler is registered under it, which leaves customHandler
        // null while customHandlerId is set.
        customHandlerId = id;
        customHandler = opHandler.isPresent() ? opHandler.get().get() : null;
    }

    @Override
    public void setCustomHandler(CustomDropTypeHandler handler){
        if(handler == null){
            customHandler = null;
            customHandlerId = null;
            return;
        }

        final Optional<Registries.RegistryEntry<CustomDropTypeHandler>> opHandler =
            Registries.dropTypeHandlers.find(handler.getId());

        // A handler whose id is registered to a different handler is silently ignored and the
        // previous handler stays, while a handler whose id isn't registered is accepted.
        if(opHandler.isPresent() && !opHandler.get().get().equals(handler))
            return;

        customHandler = handler;
        customHandlerId = handler.getId();
    }

    @Override
    public int getHoldingAmount(Player p){
        // Exceptions from the custom handler are printed and count as holding nothing.
        if(customHandler != null){
            try{
                return customHandler.getHoldingAmount(p);
            }catch(Exception e){
                e.printStackTrace();

                return 0;
            }
        }

        return countAffordable(BukkitLookup.getAllItems(p));
    }

    /**
     * Returns how many full sets of the dropped items the player holds, limited by the scarcest
     * one: needing 3 iron and 1 gold while holding 10 iron and 2 gold gives min(3, 2) = 2. With no
     * dropped items, affordable stays MAX_VALUE and 0 is returned.
     */
    private int countAffordable(ItemStack[] holding){
        int affordable = Integer.MAX_VALUE;

        for(ItemStack compare:droppingMaterials){
            int amount = BukkitLookup.countSimilar(holding, compare);
            int result = amount / compare.getAmount();

            // Any item without a full set makes the whole answer 0.
            if(result == 0) return 0;

            affordable = Math.min(affordable, result);
        }

        return (affordable != Integer.MAX_VALUE ? affordable : 0);
    }

    @Override
    public boolean isRegistered(){
        // True only if the registry holds this same object under the id.
        return Registries.dropTypes.holdsValue(id, this);
    }

    /**
     * Registry ids are tried first, then names for the given viewer with colour codes stripped,
     * compared case-insensitively; the first match in registry order wins.
     */
    @Nullable
    public static Spawner2 findByName(String input, @Nullable CommandSender viewer){
        // check for spawner id
        final Optional<Spawner2> opSpawner =
            Registries.dropTypes.find(input);

        if(opSpawner.isPresent())
            return opSpawner.get();

        // check for spawner name
        for(Spawner2 spawner:Registries.dropTypes.getValues()){
            if(ChatColor.stripColor(spawner.getName(viewer)).equalsIgnoreCase(input))
                return spawner;
        }

        return null;
    }

    @Nullable
    public static Spawner2 findByDropItem(ItemStack item){
        // Compares each spawner's display copies with ItemUtils.isSimilar and returns the first
        // match in registry order.
        for(Spawner2 spawner:Registries.dropTypes.getValues()){
            for(ItemStack stack:spawner.getDroppingMaterials()){
                if(ItemUtils.isSimilar(stack, item))
                    return spawner;
            }
        }

        return null;
    }
}
