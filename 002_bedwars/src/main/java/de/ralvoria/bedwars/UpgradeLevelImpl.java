/*
 * Holds one purchasable level of an upgrade: its icon, price currency and amount, duration,
 * amplifier and the trigger handler that runs when the level is bought or, for traps, set off. The
 * handler is tracked as an id and an object together. Setting an id looks the handler up in
 * Registries.upgradeTriggers and keeps only the id when nothing is registered under it. Prices are
 * resolved through the player's arena and team, where auto-scaling upgrades double the price for
 * each trap already queued.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.api.game.spawner.DropType;
import de.ralvoria.bedwars.api.game.upgrade.Upgrade;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeLevel;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeState;
import de.ralvoria.bedwars.api.game.upgrade.UpgradeTriggerHandler;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class UpgradeLevelImpl implements UpgradeLevel {
	
	private final Upgrade upgrade;
	private final int level;
	/**
	 * Placeholder until a handler or id is set. The two-argument constructor leaves it like this
	 * with a null handler, so isTrap() is false for such a level.
	 */
	private String triggerHandlerId = "UNDEFINED";
	private UpgradeTriggerHandler triggerHandler;
	private ItemStack icon;
	private DropType priceDropType;
	/**
	 * Null means no fixed slot is requested.
	 */
	private Integer forceSlot;
	private int regularPriceAmount = 1;
	private int duration = 0;
	private double amplifier = 1;
	
	public UpgradeLevelImpl(Upgrade upgrade, int level, String triggerHandlerId, ItemStack icon, 
				DropType priceDropType, int regularPriceAmount, int duration, double amplifier){
		
		this.upgrade = upgrade;
		this.level = level;
		this.icon = icon;
		this.priceDropType = priceDropType;
		this.regularPriceAmount = regularPriceAmount;
		this.duration = duration;
		this.amplifier = amplifier;
		
		// Runs after the other fields are assigned and resolves the id against the registry; an
		// unknown id is kept as a string with a null handler.
		this.setTriggerHandlerId(triggerHandlerId);
	}
	
	public UpgradeLevelImpl(Upgrade upgrade, int level){
		this.upgrade = upgrade;
		this.level = level;
	}
	
	@Override
	public Upgrade getUpgrade(){
		return this.upgrade;
	}
	
	@Override
	public int getLevel(){
		return this.level;
	}
	
	@Override
	public void setIcon(ItemStack icon){
		Validate.notNull(icon, "icon");
		Validate.isTrue(icon.getType() != Material.AIR, "icon may not be AIR");
		
		// A copy is stored, so later changes to the caller's stack do not alter the icon.
		this.icon = icon.clone();
	}
	
	@Override
	public void setPriceDropType(DropType dropType){
		Validate.notNull(dropType, "dropType");
		
		this.priceDropType = dropType;
	}
	
	@Override
	public int getPriceAmount(Player player){
		Validate.notNull(player, "player");
		
		final Arena arena = GameAPI.get().getArenaByPlayer(player);
		final Team team = arena != null ? arena.getPlayerTeam(player) : null;
		
		// Falls back to the unscaled price when the player is in no arena or has no team there.
		return (arena != null && team != null) ? getPriceAmount(arena, team) : this.regularPriceAmount;
	}
	
	@Override
	public int getPriceAmount(Arena arena, Team team){
		Validate.notNull(arena, "arena");
		Validate.notNull(team, "team");
		
		if(!this.upgrade.isPriceAutoScaling())
			return this.regularPriceAmount;
		
		final UpgradeState state = arena.getUpgradeState(team);
		final int currentIndex = state != null ? state.getQueuedTraps().size() : 0;
		
		// A missing state or an empty queue means the first trap is charged at the regular price.
		if(state == null || currentIndex < 1)
			return this.regularPriceAmount;
		
		final boolean isMax = currentIndex >= ChatColors.maxTrapsQueueable;
		int target = isMax ? currentIndex : currentIndex + 1; // price for the next queue slot unless the queue is full
		int amount = this.regularPriceAmount;
		
		// Example: with a regular price of 1 and 2 traps queued below the maximum, target is 3, so
		// the loop doubles twice and returns 4. With 1 queued, target is 2 and the result is 2.
		for(int i = 1; i < target; i++)
			amount *= 2;
		
		return amount;
	}
	
	@Override
	public String getTriggerHandlerId(){
		return this.triggerHandlerId;
	}
	
	@Override
	public UpgradeTriggerHandler getTriggerHandler(){
		return this.triggerHandler;
	}
	
	@Override
	public boolean isTrap(){
		final UpgradeTriggerHandler triggerHandler = this.getTriggerHandler();
		
		// A level without a resolved handler is never a trap.
		return triggerHandler != null && triggerHandler.isTrap();
	}
	
	@Override
	public void setTriggerHandler(UpgradeTriggerHandler handler){
		Validate.notNull(handler, "handler");
		// Only registered handlers are accepted, and the id is taken from the handler so both
		// fields stay in step.
		Validate.isTrue(handler.isRegistered(), "handler is not registered");
		
		this.triggerHandler = handler;
		this.triggerHandlerId = handler.getId();
	}
	
	@Override
	public void setTriggerHandlerId(String id){
		Validate.notNull(id, "handlerId");
		
		// find returns a raw Optional holding a registry entry whose get() yields the handler,
		// hence the two casts below.
		final Optional optHandler = Registries.upgradeTriggers.find(id);
		
		if(optHandler.isPresent()){
			// Delegates to setTriggerHandler, so the registered check and the id update happen in
			// one place.
			this.setTriggerHandler((UpgradeTriggerHandler) ((Registries.RegistryEntry<?>) optHandler.get()).get());
			
		}else{
			this.triggerHandler = null;
			this.triggerHandlerId = id;
		}
	}
	
	@Override
	public ItemStack getIcon(){
		return this.icon;
	}
	
	@Override
	public boolean canAfford(Player player){
		Validate.notNull(player, "player");
		
		// With no currency set, the level can never be afforded.
		if(this.priceDropType == null)
			return false;
		
		int min = Integer.MAX_VALUE;
		
		// Each dropping material is given the drop type's name before ParseUtil.countSimilar
		// counts it in the player's inventory. The smallest count over all materials is then
		// compared with the price, which may be scaled.
		for(ItemStack is : this.priceDropType.getDroppingMaterials()){
			final int amount = ParseUtil.countSimilar(player, ItemUtils.setDisplayName(is, this.priceDropType.getName()));
			
			if(amount < min)
				min = amount;
		}
		
		return min >= this.getPriceAmount(player);
	}
	
	@Override
	public DropType getPriceDropType(){
		return this.priceDropType;
	}
	
	@Override
	public Integer getForceSlot(){
		return this.forceSlot;
	}
	
	@Override
	public void setForceSlot(Integer slot){
		this.forceSlot = slot;
	}
	
	@Override
	public int getRegularPriceAmount(){
		return this.regularPriceAmount;
	}
	
	@Override
	public void setRegularPriceAmount(int amount){
		this.regularPriceAmount = amount;
	}
	
	@Override
	public int getDuration(){
		return this.duration;
	}
	
	@Override
	public void setDuration(int duration){
		this.duration = duration;
	}
	
	@Override
	public double getAmplifier(){
		return this.amplifier;
	}
	
	@Override
	public void setAmplifier(double amplifier){
		this.amplifier = amplifier;
	}
}
