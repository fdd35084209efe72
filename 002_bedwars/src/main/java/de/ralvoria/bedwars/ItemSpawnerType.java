/*
 * Holds the settings of one kind of spawner drop: display names, dropped item stacks, icon,
 * hologram item, timing, sound, particle, radius and an optional custom handler. Drop stacks are
 * kept twice, once as configured and once renamed with the type's display name. Changing either
 * name rebuilds the renamed copy. Item setters and getters clone stacks going in and out. Static
 * lookups search the drop type registry by id, by shown name or by a dropped item, and
 * setDropDuration pushes a changed duration into the matching spawners of every arena.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.game.spawner.CustomSpawnerHandler;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.api.game.spawner.SpawnerDurationModifier;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;
import de.ralvoria.bedwars.tools.VarParticle;

import java.util.Optional;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ItemSpawnerType implements DropType {

	/**
	 * Shared fallback icon; getIcon hands out clones, so this instance itself is not returned.
	 */
	private static ItemStack defaultIcon = new ItemStack(Material.STONE);

	private final String id;

	private String configName;
	private String configPluralName;
	private ItemStack icon = defaultIcon;
	/**
	 * Renamed copies of configDroppingMaterials, rebuilt by setConfigDroppingMaterials;
	 * getHoldingAmount and getByDroppingMaterial compare against these.
	 */
	public ItemStack[] droppingMaterials = new ItemStack[0];
	/**
	 * The stacks exactly as configured, kept so the renaming can be redone from them whenever a
	 * name changes.
	 */
	private ItemStack[] configDroppingMaterials = new ItemStack[0];
	private ItemStack hologramMaterial;

	private double dropDuration;
	private Sound spawnSound;
	private VarParticle spawnEffect;
	private int spawnRadius;
	private boolean tranquil;
	private boolean merging;
	private int maxNearbyItems;

	private CustomSpawnerHandler customHandler;
	private String customHandlerId;

	// constructor: start
	public ItemSpawnerType(String id, String configName, String configPluralName) {
		Validate.notNull(id, "id");
		Validate.notNull(configName, "configName");

		this.id = id;
		this.configName = configName;
		// With no plural given, the singular name serves for both, so configPluralName is never
		// null after construction.
		this.configPluralName = configPluralName != null ? configPluralName : configName;
	}
	// constructor: end

	// methods: start
	@Override
	public String getName(CommandSender sender){
		return MessageBuilder.ofString(this.configName).done(sender);
	}

	@Override
	public String getName(@Nullable CommandSender sender, int amount){
		// Only amounts above one are plural; 1, 0 and negative amounts all use the singular name.
		if(amount > 1)
			return this.getPluralName(sender);
		else
			return this.getName(sender);
	}

	@Override
	public String getPluralName(@Nullable CommandSender sender){
		return MessageBuilder.ofString(this.configPluralName).done(sender);
	}

	@Override
	public void setConfigName(String name){
		Validate.notNull(name, "name");

		// An unchanged name returns early and skips rebuilding the drop stacks.
		if(this.configName.equals(name))
			return;

		this.configName = name;

		// update the display name of the dropping materials
		this.setConfigDroppingMaterials(this.configDroppingMaterials);
	}

	@Override
	public void setConfigPluralName(String name){
		Validate.notNull(name, "name");

		if(this.configPluralName.equals(name))
			return;

		this.configPluralName = name;

		// update the display name of the dropping materials
		this.setConfigDroppingMaterials(this.configDroppingMaterials);
	}

	@Override
	public ItemStack[] getDroppingMaterials(){
		final ItemStack[] stacks = new ItemStack[this.droppingMaterials.length];

		for(int i = 0; i < this.droppingMaterials.length; i++)
			stacks[i] = this.droppingMaterials[i].clone();

		return stacks;
	}

	@Override
	public ItemStack[] getConfigDroppingMaterials(){
		final ItemStack[] stacks = new ItemStack[this.configDroppingMaterials.length];

		for(int i = 0; i < this.configDroppingMaterials.length; i++)
			stacks[i] = this.configDroppingMaterials[i].clone();

		return stacks;
	}

	@Override
	public void setConfigDroppingMaterials(ItemStack[] droppingMaterials){
		Validate.notNullDeep(droppingMaterials, "droppingMaterials");

		this.configDroppingMaterials = new ItemStack[droppingMaterials.length];
		this.droppingMaterials = new ItemStack[droppingMaterials.length];

		for(int i = 0; i < droppingMaterials.length; i++){
			this.configDroppingMaterials[i] = droppingMaterials[i].clone();
			// The renamed copy comes from its own clone of the input, so renaming touches neither
			// configDroppingMaterials nor the caller's stacks.
			this.droppingMaterials[i] = ItemUtils.setDisplayName(droppingMaterials[i].clone(), this.getName());
		}
	}

	@Override
	public ItemStack getIcon(){
		return this.icon.clone();
	}

	@Override
	public void setIcon(ItemStack icon){
		Validate.notNull(icon, "icon");

		this.icon = icon.clone();
	}

	@Override
	public ItemStack getHologramMaterial(){
		return this.hologramMaterial != null ? this.hologramMaterial.clone() : null;
	}

	@Override
	public void setHologramMaterial(ItemStack material){
		this.hologramMaterial = material != null ? material.clone() : null;
	}

	@Override
	public void setCustomHandlerId(String handlerId){
		// null clears both the handler and its id.
		if(handlerId == null){
			this.customHandler = null;
			this.customHandlerId = null;
			return;
		}

		final Optional<Registries.Reference<CustomSpawnerHandler>> opRef = Registries.CustomHandlerRegistry.find(handlerId);

		// The id is kept even when the registry has nothing under it, leaving customHandler null
		// while getCustomHandlerId still reports the id.
		this.customHandlerId = handlerId;
		this.customHandler = opRef.isPresent() ? opRef.get().get() : null;
	}

	@Override
	public void setCustomHandler(CustomSpawnerHandler handler){
		if(handler == null){
			this.customHandler = null;
			this.customHandlerId = null;
			return;
		}

		// check if a different handler already exists
		final Optional<Registries.Reference<CustomSpawnerHandler>> existingRef = Registries.CustomHandlerRegistry.find(handler.getId());

		// A handler whose id is registered to a different object is silently ignored and the
		// current handler and id stay. A handler that is not registered at all is accepted.
		if(existingRef.isPresent() && !existingRef.get().get().equals(handler))
			return;

		this.customHandler = handler;
		this.customHandlerId = handler.getId();
	}

	@Override
	public int getHoldingAmount(Player player){
		return this.getHoldingAmount(player.getInventory().getContents());
	}

	@Override
	public int getHoldingAmount(ItemStack[] items){
		// Starting at MAX_VALUE lets the first material set the minimum. With no drop materials
		// the loop never runs, and the return line turns MAX_VALUE into 0.
		int heldKeys = Integer.MAX_VALUE;

		for(ItemStack droppingItem:this.droppingMaterials){
			int x = ParseUtil.countSimilar(items, droppingItem);
			// Counts whole sets of each drop stack. For example, with drops of 2 iron and 1 gold
			// and an inventory of 5 iron and 3 gold, this gives 5 / 2 = 2 and 3 / 1 = 3, so the
			// result is min(2, 3) = 2.
			x /= droppingItem.getAmount();

			// Lacking a full stack of any one drop item means no complete set, so the method
			// returns 0 at once.
			if(x == 0)
				return 0;

			heldKeys = Math.min(heldKeys, x);
		}
		
		return heldKeys != Integer.MAX_VALUE ? heldKeys : 0;
	}

	@Override
	public boolean isRegistered(){
		// Compares by identity, so another instance registered under the same id makes this one
		// count as unregistered.
		return Registries.DropTypeRegistry.find(this.id).filter(type -> type == this).isPresent();
	}

	@Override
	public void setDropDuration(double duration){
		// Durations below 0.05 are raised to it, e.g. 0 or -3 both become 0.05. A value equal to
		// the current one returns before any spawner is touched.
		duration = Math.max(.05, duration);

		if(this.dropDuration == duration)
			return;

		this.dropDuration = duration;

		// Pushes the new value into the "bedwars:base" modifier of every spawner of this type in
		// every arena. Spawners without that modifier keep their timing.
		for(Arena2 arena:BedwarsGlobals.arenas){
			for(ArenaSpawner spawner:arena.u()){
				final SpawnerDurationModifier modifier = spawner.getDropDurationModifier("bedwars:base");
				if(modifier != null && spawner.getDropType() == this)
					modifier.setValue(duration);
			}
		}
	}
	// methods: end

	// static methods: start
	public static @Nullable ItemSpawnerType getByName(String name, @Nullable CommandSender sender){
		// Tries the id first, then the colour-stripped display name for the sender, ignoring case;
		// the first registered type that matches wins.
		final Optional<ItemSpawnerType> opSpawner = Registries.DropTypeRegistry.find(name);

		if(opSpawner.isPresent())
			return opSpawner.get();

		for(ItemSpawnerType type:Registries.DropTypeRegistry.getAll()){
			if(ChatColor.stripColor(type.getName(sender)).equalsIgnoreCase(name))
				return type;
		}

		return null;
	}

	public static @Nullable ItemSpawnerType getByDroppingMaterial(ItemStack stack){
		for(ItemSpawnerType type:Registries.DropTypeRegistry.getAll()){
			// Compares with the renamed copies from getDroppingMaterials, not with the configured
			// stacks; the first type holding a match wins.
			for(ItemStack droppingMat:type.getDroppingMaterials()){
				if(ItemUtils.isSimilar(droppingMat, stack))
					return type;
			}
		}

		return null;
	}
	// static methods: end

	// getters / setters: start
	@Override
	public String getId(){
		return this.id;
	}

	@Override
	public String getConfigName(){
		return this.configName;
	}

	@Override
	public String getConfigPluralName(){
		return this.configPluralName;
	}

	@Override
	public double getDropDuration(){
		return this.dropDuration;
	}

	@Override
	public Sound getSpawnSound(){
		return this.spawnSound;
	}

	@Override
	public void setSpawnSound(Sound sound){
		this.spawnSound = sound;
	}

	@Override
	public VarParticle getSpawnEffect(){
		return this.spawnEffect;
	}

	@Override
	public void setSpawnEffect(VarParticle effect){
		this.spawnEffect = effect;
	}

	@Override
	public int getSpawnRadius(){
		return this.spawnRadius;
	}

	@Override
	public void setSpawnRadius(int radius){
		this.spawnRadius = radius;
	}

	@Override
	public boolean isTranquil(){
		return this.tranquil;
	}

	@Override
	public void setTranquil(boolean tranquil){
		this.tranquil = tranquil;
	}

	@Override
	public boolean isMerging(){
		return this.merging;
	}

	@Override
	public void setMerging(boolean merging){
		this.merging = merging;
	}

	@Override
	public int getMaxNearbyItems(){
		return this.maxNearbyItems;
	}

	@Override
	public void setMaxNearbyItems(int maxNearbyItems){
		this.maxNearbyItems = maxNearbyItems;
	}

	@Override
	public CustomSpawnerHandler getCustomHandler(){
		return this.customHandler;
	}

	@Override
	public String getCustomHandlerId(){
		return this.customHandlerId;
	}
	// getters / setters: end

}
