/*
 * Defines and registers the plugin's built-in special items. Each instance pairs a SpecialItemType
 * with a configured name message, a supplier of the item stack and a DefaultItemUseHandler built
 * from a session factory. registerDefaults creates one instance per built-in type. register adds
 * each to the GameAPI and also writes it into the type's private "item" field through reflection.
 * The handler is fixed, and setHandler refuses to change it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItem;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemType;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseHandler;
import de.ralvoria.bedwars.tools.Validate;

import java.lang.reflect.Field;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class DefaultSpecialItem implements SpecialItem {

	private final SpecialItemType type;
	private final MessageBuilder name;
	/**
	 * Asked again on every request, so the current config value is used rather than one captured
	 * at construction.
	 */
	private final Supplier<ItemStack> itemStackSupplier;
	private final SpecialItemUseHandler useHandler;

	public DefaultSpecialItem(SpecialItemType type, Message name, Supplier<ItemStack> itemStackSupplier, Function<PlayerUseSpecialItemEvent, ItemUseSession> sessionFactory){
		this.type = type;
		this.name = MessageBuilder.ofConfig(name);
		this.itemStackSupplier = itemStackSupplier;
		this.useHandler = new DefaultItemUseHandler(sessionFactory);
	}

	@Override
	public SpecialItemType getType(){
		return type;
	}

	@Override
	public String getId(){
		return type.getId();
	}

	@Override
	public String getName(CommandSender receiver){
		return name.done(receiver, false);
	}

	@Override
	public ItemStack getItemStack(){
		// Tags the copy with the item's id so GameAPI.getSpecialItem can map the stack back to
		// this item.
		return SpecialItemImpl.markStack(getOriginalItemStack(), getId());
	}

	@Override
	public ItemStack getOriginalItemStack(){
		// Cloned so callers can change the returned stack without touching the supplied one.
		return itemStackSupplier.get().clone();
	}

	@Override
	public boolean isSpecialItem(ItemStack itemStack){
		Validate.notNull(itemStack, "itemStack");

		// The cheap material comparison runs first, and the API lookup must then return this exact
		// instance.
		return itemStack.getType() == itemStackSupplier.get().getType() &&
			GameAPI.get().getSpecialItem(itemStack) == this;
	}

	@Override
	public Plugin getPlugin(){
		return MBedwars.instance;
	}

	@Override
	public SpecialItemUseHandler getHandler(){
		return useHandler;
	}

	@Override
	public void setHandler(SpecialItemUseHandler handler){
		// Always throws, so the handler set in the constructor stays in use.
		throw new IllegalStateException("Can't override the handler of a default special item");
	}

	public static void registerDefaults(){
		register(new DefaultSpecialItem(
			SpecialItemType.TELEPORTER,
			Message.Shop_Item_Teleporter,
			() -> Config2.teleporter_item,
			TeleporterItem::new
		));
		register(new DefaultSpecialItem(
			SpecialItemType.MINI_SHOP,
			Message.Shop_Item_Minishop,
			() -> Config2.minishop_item,
			MiniShopItem::new
		));
		register(new DefaultSpecialItem(
			SpecialItemType.RESCUE_PLATFORM,
			Message.Shop_Item_Rescueplatform,
			() -> Config2.rescueplatform_item,
			RescuePlatformItem::new
		));
		register(new DefaultSpecialItem(
			SpecialItemType.TNT_SHEEP,
			Message.Shop_Item_Tntsheep,
			() -> Config2.tntsheep_item,
			TntSheepItem::new
		));
		register(new DefaultSpecialItem(
			SpecialItemType.MAGNETIC_SHOES,
			Message.Shop_Item_MagnetShoes,
			() -> Config2.magneticshoes_item,
			MagneticShoesItem::new
		));
		// Traps use NaturalInteractionItem as their session.
		register(new DefaultSpecialItem(
			SpecialItemType.TRAP,
			Message.Shop_Item_Trap,
			() -> Config2.trap_item,
			NaturalInteractionItem::new
		));
		register(new DefaultSpecialItem(
			SpecialItemType.BRIDGE,
			Message.Shop_Item_Bridge,
			() -> Config2.bridge_item,
			BridgeItemSession::new
		));
		register(new DefaultSpecialItem(
			SpecialItemType.GUARD_DOG,
			Message.Shop_Item_GuardDog,
			() -> Config2.guarddog_item,
			GuardDogItem::new
		));
		// The tracker is always a plain compass and does not depend on config.
		register(new DefaultSpecialItem(
			SpecialItemType.TRACKER,
			Message.Shop_Item_Tracker,
			() -> new ItemStack(Material.COMPASS),
			TrackerItem::new
		));
		// These suppliers already clone, and getOriginalItemStack clones once more.
		register(new DefaultSpecialItem(
			SpecialItemType.FIREBALL,
			Message.Shop_Item_Fireball,
			() -> Config2.fireball_item.clone(),
			FireballItemSession::new
		));
		register(new DefaultSpecialItem(
			SpecialItemType.MAGIC_MILK,
			Message.Shop_Item_MagicMilk,
			() -> Config2.magic_milk_item.clone(),
			MagicMilkItem::new
		));
	}

	private static void register(DefaultSpecialItem item){
		// A failed registration throws and stops the remaining defaults from registering.
		if(!GameAPI.get().registerSpecialItem(item))
			throw new RuntimeException("Failed to register default item " + item.getId());

		try{
			// If the reflection fails, the error is only printed and the item stays registered
			// with the API.
			final Field field = SpecialItemType.class.getDeclaredField("item");

			field.setAccessible(true);
			field.set(item.getType(), item);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
