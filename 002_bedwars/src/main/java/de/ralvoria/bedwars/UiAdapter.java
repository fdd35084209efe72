/*
 * Implements player-facing output with the Bukkit and BungeeCord chat APIs. It covers action-bar
 * text, titles, locale lookup, lookup of a sound by its key, entity width and height, and a
 * villager trading screen built from a VillagerGUI's offers.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.gui.VillagerOffer;
import de.ralvoria.bedwars.tools.gui.type.VillagerGUI;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public abstract class UiAdapter extends DamageAdapter{

	public UiAdapter(int protocolVersion){
		super(protocolVersion);
	}

	@Override
	public void sendActionBar(Player p, String text){
		p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));
	}

	@Override
	public String getLocale(Player p){
		return p.getLocale();
	}

	@Override
	public void sendTitle(String title, String subTitle, Player p, int time, int stay, int ticks){
		p.sendTitle(title, subTitle, stay, time, ticks);
	}

	@Override
	@Nullable
	public Sound getSoundByName(String name){
		// Turns a namespaced key into an enum constant name, e.g. minecraft:entity.player.hurt
		// becomes ENTITY_PLAYER_HURT.
		name = name
			.toUpperCase()
			.replaceFirst("MINECRAFT:", "");

		// map the key's dots to the enum's underscores
		name = name.replace(".", "_");

		try{
			return Sound.valueOf(name);
		}catch(IllegalArgumentException e){
			// A name with no matching Sound constant returns null.
			return null;
		}
	}

	@Override
	public float getEntityWidth(Entity entity){
		// The Bukkit size is a double and is narrowed to float here, as it is in getEntityHeight.
		return (float) entity.getWidth();
	}

	@Override
	public float getEntityHeight(Entity entity){
		return (float) entity.getHeight();
	}

	@Override
	public void openVillagerGui(VillagerGUI gui, Player p){
		// build a merchant from the offers
		final Merchant merchant = Bukkit.createMerchant(gui.getTitle());
		final List<MerchantRecipe> recipes = new ArrayList<>();

		for(VillagerOffer o:gui.getOffers()){
			// Each trade's maximum uses is Integer.MAX_VALUE, so an offer does not run out in
			// practice.
			final MerchantRecipe recipe = new MerchantRecipe(o.getResult(), Integer.MAX_VALUE);

			recipe.addIngredient(o.getFirstPrice());

			// The second price is optional; offers without it trade for a single ingredient.
			if(o.hasSecondPrice())
				recipe.addIngredient(o.getSecondPrice());

			recipes.add(recipe);
		}

		merchant.setRecipes(recipes);

		// open the gui for the player
		p.openMerchant(merchant, true);
	}
}
