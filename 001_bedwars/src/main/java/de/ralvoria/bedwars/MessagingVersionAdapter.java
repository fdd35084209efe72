/*
 * Implements action bars, titles, locale, sound lookup, entity size, villager trading and arrow
 * pickup through the Bukkit and BungeeCord chat APIs.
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
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;

public abstract class MessagingVersionAdapter extends SilentVersionAdapter {

    public MessagingVersionAdapter(int threadPoolThreads) {
        super(threadPoolThreads);
    }

    @Override
    public void sendActionBar(Player p, String text){
        // The text goes out as a single plain TextComponent in the action bar slot.
        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));
    }

    @Override
    public String getLocale(Player p){
        return p.getLocale();
    }

    @Override
    public void sendTitle(Player player, String title, String subTitle, int fadeIn, int stay, int fadeOut){
        player.sendTitle(title, subTitle, fadeIn, stay, fadeOut);
    }

    @Override
    public @Nullable Sound getSoundByName(String name){
        // The namespace prefix is stripped after upper-casing and dots become underscores, so
        // "minecraft:entity.player.levelup" turns into ENTITY_PLAYER_LEVELUP. Names that match no
        // Sound constant give null.
        name = name.toUpperCase().replaceFirst("MINECRAFT:", "");

        try{
            return Sound.valueOf(name.replace(".", "_"));
        }catch(IllegalArgumentException e){
            return null;
        }
    }

    @Override
    public float getEntityWidth(Entity e){
        // Bukkit reports the bounding box size as a double; it is narrowed to float here.
        return (float) e.getWidth();
    }

    @Override
    public float getEntityHeight(Entity e){
        return (float) e.getHeight();
    }

    @Override
    public void openVillagerGui(VillagerGUI gui, Player p){
        final Merchant merchant = Bukkit.createMerchant(gui.getTitle());
        final List<MerchantRecipe> offers = new ArrayList<>();

        for(VillagerOffer vo:gui.getOffers()){
            // Each trade allows Integer.MAX_VALUE uses, so it practically never locks. Every offer
            // gets its first price, and gets a second ingredient only when the offer has one.
            final MerchantRecipe offer = new MerchantRecipe(vo.getResult(), Integer.MAX_VALUE);

            offer.addIngredient(vo.getFirstPrice());

            if(vo.hasSecondPrice())
                offer.addIngredient(vo.getSecondPrice());

            offers.add(offer);
        }

        merchant.setRecipes(offers);
        // Passing true forces the trade screen open even when another player is trading.
        p.openMerchant(merchant, true);
    }

    @Override
    public void setArrowPickup(Arrow arrow, boolean pickup){
        // true maps to ALLOWED and false to DISALLOWED; other pickup states are never set here.
        arrow.setPickupStatus(pickup ? AbstractArrow.PickupStatus.ALLOWED : AbstractArrow.PickupStatus.DISALLOWED);
    }
}
