package de.ralvoria.bedwars.game;

import de.ralvoria.bedwars.api.VarParticle;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.MessageBuilder;
import de.ralvoria.bedwars.Spawner2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;

/**
 * A kind of item spawner (bronze, iron, gold...): what it drops, how often, with which effect and
 * sound, and the colour and name shops show for it. The registered types are the ones of the
 * item spawner config. A name surrounded with % is taken from the messages file.
 */
public class DropType {

	private static final List<DropType> registered = new ArrayList<>();

	@Nullable private String id;
	private String name;
	private ItemStack dropItem;
	@Nullable private String custom;
	private double spawnDelay = 1D;
	@Nullable private VarParticle varParticle;
	@Nullable private Sound sound;
	private ChatColor chatColor = ChatColor.WHITE;
	private int spawnRadius = 0;
	private boolean tranquil = false;
	private boolean merging = false;
	@Nullable private ItemStack hologramItem;
	// negative: no limit
	private int maxNearbyItems = -1;

	/**
	 * An empty type that the config loader fills through the setters.
	 */
	public DropType(){ }

	/**
	 * A type that only stands for an item used as currency in a shop.
	 */
	public DropType(String id, ItemStack dropItem, String name){
		this.id = id;
		this.dropItem = dropItem;
		this.name = name;
	}

	public DropType(String id, ItemStack dropItem, String name, double spawnDelay, @Nullable VarParticle varParticle, @Nullable Sound sound, ChatColor chatColor){
		this(id, dropItem, name);

		this.spawnDelay = spawnDelay;
		this.varParticle = varParticle;
		this.sound = sound;
		this.chatColor = chatColor;
	}

	/*
	 * REGISTRY
	 */

	/**
	 * Adds the type. A registered type with the same name is replaced.
	 */
	public static void register(DropType type){
		synchronized(registered){
			for(int i = 0; i < registered.size(); i++){
				final DropType other = registered.get(i);

				if(other.name != null && other.name.equalsIgnoreCase(type.name)){
					registered.set(i, type);
					return;
				}
			}

			registered.add(type);
		}
	}

	public static void clear(){
		synchronized(registered){
			registered.clear();
		}
	}

	/**
	 * The registered types, in their config order.
	 */
	public static Collection<DropType> values(){
		synchronized(registered){
			return Collections.unmodifiableList(new ArrayList<>(registered));
		}
	}

	/**
	 * The registered type whose id (set in the config) is the given one, ignoring case, or null.
	 */
	@Nullable
	public static DropType getById(String id){
		if(id == null)
			return null;

		for(DropType type : values()){
			if(type.id != null && type.id.equalsIgnoreCase(id))
				return type;
		}

		return null;
	}

	/**
	 * The registered type with the given id, or else with that name as written in the config
	 * (e.g. "%Spawner_Iron%"). Null if there is none.
	 */
	@Nullable
	public static DropType ofId(String id){
		final DropType type = getById(id);

		if(type != null)
			return type;

		return fromName(id);
	}

	/**
	 * The registered type with the given name as written in the config, else with that shown
	 * name, else with that id, all ignoring case. Null if there is none.
	 */
	@Nullable
	public static DropType fromName(String name){
		if(name == null)
			return null;

		for(DropType type : values()){
			if(type.name != null && type.name.equalsIgnoreCase(name))
				return type;
		}

		for(DropType type : values()){
			final String shown = type.getName();

			if(shown != null && ChatColor.stripColor(shown).equalsIgnoreCase(ChatColor.stripColor(name)))
				return type;
		}

		return getById(name);
	}

	@Nullable
	public static DropType getByName(String name){
		return fromName(name);
	}

	/**
	 * The registered type that drops this item (the amount does not matter), or null.
	 */
	@Nullable
	public static DropType ofItem(ItemStack item){
		if(item == null)
			return null;

		for(DropType type : values()){
			if(type.dropItem != null && type.dropItem.isSimilar(item))
				return type;
		}

		return null;
	}

	/*
	 * PROPERTIES
	 */

	/**
	 * The id prices refer to this type with: the one set in the config, or else its name as
	 * written in the config.
	 */
	public String getId(){
		return this.id != null ? this.id : this.name;
	}

	public void setId(@Nullable String id){
		this.id = id;
	}

	/**
	 * The name as shown to players, with a %message% name resolved.
	 */
	public String getName(){
		if(this.name == null)
			return null;

		if(this.name.indexOf('%') < 0)
			return this.name;

		final MessageBuilder builder = MessageBuilder.ofString(this.name);

		return builder != null ? builder.done((CommandSender) null) : this.name;
	}

	/**
	 * The name as written in the config.
	 */
	public String getRealName(){
		return this.name;
	}

	public void setName(String name){
		this.name = name;
	}

	public ItemStack getDropItem(){
		return this.dropItem;
	}

	public void setDropItem(ItemStack dropItem){
		this.dropItem = dropItem;
	}

	/**
	 * A copy of one dropped item, e.g. to compare inventories against or to hand out.
	 */
	public ItemStack getActualItemstack(){
		final ItemStack stack = this.dropItem.clone();

		stack.setAmount(1);

		return stack;
	}

	@Nullable
	public String getCustom(){
		return this.custom;
	}

	public void setCustom(@Nullable String custom){
		this.custom = custom;
	}

	/**
	 * The add-on spawner named by "custom" in the config, if it is registered.
	 */
	@Nullable
	public Spawner2 getCustomSpawner(){
		if(this.custom == null)
			return null;

		return Spawner2.findByName(this.custom, null);
	}

	public double getSpawnDelay(){
		return this.spawnDelay;
	}

	public void setSpawnDelay(double spawnDelay){
		this.spawnDelay = spawnDelay;
	}

	@Nullable
	public VarParticle getVarParticle(){
		return this.varParticle;
	}

	public void setVarParticle(@Nullable VarParticle varParticle){
		this.varParticle = varParticle;
	}

	@Nullable
	public Sound getSound(){
		return this.sound;
	}

	public void setSound(@Nullable Sound sound){
		this.sound = sound;
	}

	public ChatColor getChatColor(){
		return this.chatColor;
	}

	public void setChatColor(ChatColor chatColor){
		this.chatColor = chatColor;
	}

	public int getSpawnRadius(){
		return this.spawnRadius;
	}

	public void setSpawnRadius(int spawnRadius){
		this.spawnRadius = spawnRadius;
	}

	public boolean isTranquil(){
		return this.tranquil;
	}

	public void setTranquil(boolean tranquil){
		this.tranquil = tranquil;
	}

	public boolean isMerging(){
		return this.merging;
	}

	public void setMerging(boolean merging){
		this.merging = merging;
	}

	@Nullable
	public ItemStack getHologramItem(){
		return this.hologramItem;
	}

	public void setHologramItem(@Nullable ItemStack hologramItem){
		this.hologramItem = hologramItem;
	}

	public int getMaxNearbyItems(){
		return this.maxNearbyItems;
	}

	public void setMaxNearbyItems(int maxNearbyItems){
		this.maxNearbyItems = maxNearbyItems;
	}

	@Override
	public String toString(){
		return "DropType(" + getId() + ")";
	}
}
