/*
 * Converts between Bukkit Material constants and text, and maps materials across server versions.
 * Parsing and formatting work directly on enum names. From version 13 on, the legacy block/item
 * tables are skipped, and color handling asks BedwarsMaterial for a material's dye data to strip
 * or swap its color. Every version-dependent branch reads Version.getCurrent().
 */
package de.ralvoria.bedwars.util;

import de.ralvoria.bedwars.BedwarsMaterial;
import de.ralvoria.bedwars.ItemKind;
import de.ralvoria.bedwars.versions.Version;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.DyeColor;
import org.bukkit.Material;

public class Materials {
	
	public enum ArmorSlot {
		HELMET, CHESTPLATE, LEGGINGS, BOOTS
	}
	
	public static Material parseMaterial(String ident) {
		// The identifier "dye" maps straight to INK_SACK before any enum scan.
		if((ident.equalsIgnoreCase("dye")))
			return Material.INK_SACK;
		else
			for(Material m:Material.values()){
				// Matching drops "_ITEM" and underscores and ignores case, so "Iron_Door" becomes
				// "IronDoor" and equals "IRONDOOR"; the first constant in enum order wins.
				final String name = m.name()
						.replace("_ITEM", "")
						.replace("_", "");
				final String ident2 = ident.replace("_", "");
				
				if(name.equalsIgnoreCase(ident2))
					return m;
			}
		
		// 1.13+: let Bukkit resolve legacy names as well
		if(Version.getCurrent().getVersionNumber() >= 13)
			try{
				// Reflection calls getMaterial(String, boolean) with the legacy flag set; any
				// reflection failure prints the trace and yields null.
				return (Material) Material.class.getMethod("getMaterial", String.class, boolean.class).invoke(null, ident.toUpperCase(), true);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
		else
			return null;
	}
	
	public static String toString(Material material){
		return material.name().toLowerCase();
	}
	
	public static String toDisplayName(Material material){
		final StringBuilder builder = new StringBuilder(material.name().toLowerCase().replace("_", " "));
		boolean capitaliseNextChar = true;
		
		// Uppercases the first character and each one after a space, e.g. IRON_DOOR gives "Iron
		// Door".
		for(int i = 0; i < builder.length(); i++){
			final char _char = builder.charAt(i);
			
			if(capitaliseNextChar){
				builder.setCharAt(i, Character.toUpperCase(_char));
				capitaliseNextChar = false;
			}else if(_char == ' ')
				capitaliseNextChar = true;
		}
		
		return builder.toString();
	}
	
	public static Material toLegacyItem(Material material){
		if(Version.getCurrent().getVersionNumber() >= 13)
			return material;
		
		// Below version 13, block-only constants map to their item forms; all others pass through.
		switch(material){
			case BED_BLOCK: return Material.BED;
			case IRON_DOOR_BLOCK: return Material.IRON_DOOR;
			case SUGAR_CANE_BLOCK: return Material.SUGAR_CANE;
			case CAKE_BLOCK: return Material.CAKE;
			
			case TRIPWIRE: return Material.STRING;
			case FLOWER_POT: return Material.FLOWER_POT_ITEM;
			case SKULL: return Material.SKULL_ITEM;
			
			default: return material;
		}
	}
	
	public static Material toLegacyBlock(Material material){
		// Tries the name plus "_BLOCK" first on any version, so a material with such a constant
		// returns it before the table below.
		Material block = Material.getMaterial(material.name() + "_BLOCK");
		
		if(block != null)
			return block;
		else if(Version.getCurrent().getVersionNumber() >= 13)
			return material;
		
		switch(material){
			case STRING: return Material.TRIPWIRE;
			case IRON_DOOR: return Material.IRON_DOOR_BLOCK;
			case SUGAR_CANE: return Material.SUGAR_CANE_BLOCK;
			case CAKE: return Material.CAKE_BLOCK;
			case BED: return Material.BED_BLOCK;
			
			case FLOWER_POT_ITEM: return Material.FLOWER_POT;
			case SKULL_ITEM: return Material.SKULL;
			
			default: return material;
		}
	}
	
	public static List<String> getMaterialNames(){
		List<String> list = new ArrayList<>();
		
		for(Material m:Material.values())
			list.add(m.name());
		
		return list;
	}
	
	public static String getPlainName(Material material){
		return formatName(material, false);
	}
	
	public static String formatName(Material material, boolean removeColor){
		String name = material.name();
		
		// On 13 and above, the color name plus underscore is cut out, so RED_WOOL would become
		// WOOL when the data color is RED.
		if(removeColor && Version.getCurrent().getVersionNumber() >= 13){
			final BedwarsMaterial ownMaterial = BedwarsMaterial.findByMaterial(material, ItemKind.BLOCK_AND_ITEM);
			
			if(ownMaterial != null && ownMaterial.getData() != null)
				name = name.replace(ownMaterial.getData().getColor().name() + "_", "");
		}
		
		final char[] chars = name.toCharArray();
		boolean isFirstChar = true;
		
		// Keeps each word's first character, lowercases the rest and turns underscores into
		// spaces, so IRON_DOOR gives "Iron Door".
		for(int i = 0; i < chars.length; i++){
			if(isFirstChar)
				isFirstChar = false;
			else if(chars[i] == '_'){
				chars[i] = ' ';
				isFirstChar = true;
			}else
				chars[i] = Character.toLowerCase(chars[i]);
		}
		
		return new String(chars);
	}
	
	public static Material colorize(Material material, DyeColor color){
		// At version 12 or below the material is returned unchanged.
		if(Version.getCurrent().getVersionNumber() <= 12)
			return material;
		
		BedwarsMaterial ownMaterial = BedwarsMaterial.findByMaterial(material, ItemKind.BLOCK_AND_ITEM);
		
		if(ownMaterial == null || ownMaterial.getData() == null)
			return material;
		else
			return BedwarsMaterial.getByColor(ownMaterial.getData().getType(), color).getMaterial();
	}
}
