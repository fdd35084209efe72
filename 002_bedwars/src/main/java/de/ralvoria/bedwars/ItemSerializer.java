/*
 * Converts item arrays and potion effects to and from Base64 text. Items go through a Bukkit
 * object stream as a count followed by each stack, so deserializeItems reads them back in the same
 * order. Potion effects use a dot-separated text of type id, duration and amplifier. All three
 * methods that catch exceptions print them and return null instead of throwing.
 */
package de.ralvoria.bedwars;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

@Deprecated
public class ItemSerializer {

    public static String serializeItems(ItemStack[] items){
        try{
            final ByteArrayOutputStream b = new ByteArrayOutputStream();
            final BukkitObjectOutputStream o = new BukkitObjectOutputStream(b);

            // The count comes first so the reader knows how many objects to read and how large an
            // array to allocate.
            o.writeInt(items.length);

            for(ItemStack item:items)
                o.writeObject(item);

            o.close();
            return Base64Coder.encodeLines(b.toByteArray());
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static ItemStack[] deserializeItems(String data){
        try{
            final ByteArrayInputStream b = new ByteArrayInputStream(Base64Coder.decodeLines(data));
            final BukkitObjectInputStream o = new BukkitObjectInputStream(b);

            final int length = o.readInt();
            final ItemStack[] items = new ItemStack[length];

            for(int i=0; i < length; i++)
                items[i] = (ItemStack)o.readObject();

            o.close();

            return items;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static String serializePotionEffect(PotionEffect effect){
        // For type id 1, duration 200 and amplifier 0 this builds "1.200.0" before encoding.
        final String data = effect.getType().getId() + "." + effect.getDuration() + "." + effect.getAmplifier();
        return Base64.getEncoder().encodeToString(data.getBytes());
    }

    public static PotionEffect deserializePotionEffect( String data ){
        try{
            String decoded = new String(Base64.getDecoder().decode(data));
            
            // The dot is escaped because split takes a regex; any part that is not an integer
            // makes the parse fail and null is returned.
            String[] arr = decoded.split("\\.");
            return new PotionEffect(PotionEffectType.getById(Integer.valueOf(arr[0])), Integer.valueOf(arr[1]), Integer.valueOf(arr[2]));
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
