/*
 * Marks items with one of a fixed set of tags by storing the tag's id under the "custom-type"
 * metadata key through the version-specific server layer, and reads that key back to recover the
 * tag. Ids are the constant names in lower case with dashes, so TEAM_BED becomes "team-bed".
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import lombok.Getter;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@Getter
public enum ItemTags{

    TEAM_BED, SPECIAL_ITEM;

    private final String id = name().toLowerCase().replace("_", "-");

    /**
     * Adds an identifiable tag to this item.
     */
    public void applyToItem(ItemStack item){
        // Items without meta are left untouched, and the edited meta has to be set back because
        // changes to it don't reach the item otherwise.
        ItemMeta meta = item.getItemMeta();

        if(meta == null)
            return;

        applyToMeta(meta);
        item.setItemMeta(meta);
    }

    public void applyToMeta(ItemMeta meta){
        ServerVersion.getNms().setMetaData(meta, "custom-type", new ItemIdTag(getId()));
    }

    @Nullable
    public static ItemTags fromId(String id){
        for(ItemTags tag:values()){
            if(tag.getId().equals(id))
                return tag;
        }

        return null;
    }

    @Nullable
    public static ItemTags fromItem(ItemStack item){
        if(item == null)
            return null;

        final ItemMeta meta = item.getItemMeta();

        if(meta == null)
            return null;

        return fromMeta(meta);
    }

    @Nullable
    public static ItemTags fromMeta(ItemMeta meta){
        if(meta == null)
            return null;

        Tag<?> val = ServerVersion.getNms().getMetaData(meta, "custom-type");

        if(val == null)
            return null;

        // The stored value is cast to String, and an id matching no constant gives null through
        // fromId.
        return fromId((String) val.getValue());
    }
}
