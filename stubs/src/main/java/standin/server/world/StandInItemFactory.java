// Stand-in server (no Minecraft server can be had here): makes the meta kind an item type keeps, and converts metas.
package standin.server.world;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemFactory implements ItemFactory {

    public static final StandInItemFactory INSTANCE = new StandInItemFactory();

    protected StandInItemFactory() {
    }

    /** The meta class that items of that type keep. */
    public Class<? extends StandInItemMeta> metaClass(Material material) {
        final String name = material.name();
        if (name.equals("PLAYER_HEAD") || name.equals("PLAYER_WALL_HEAD") || name.equals("SKULL_ITEM") || name.equals("SKULL"))
            return StandInItemMeta.Skull.class;
        if (name.startsWith("LEATHER_"))
            return StandInItemMeta.LeatherArmor.class;
        if (name.equals("POTION") || name.equals("SPLASH_POTION") || name.equals("LINGERING_POTION") || name.equals("TIPPED_ARROW"))
            return StandInItemMeta.Potion.class;
        if (name.equals("COMPASS"))
            return StandInItemMeta.Compass.class;
        if (name.endsWith("_SPAWN_EGG") || name.equals("MONSTER_EGG"))
            return StandInItemMeta.SpawnEgg.class;
        // Only these five kinds get their own meta here; every other material, books, banners and
        // fireworks among them, gets plain meta, unlike CraftBukkit, which has a dedicated meta
        // for each.
        return StandInItemMeta.class;
    }

    @Override
    public ItemMeta getItemMeta(Material material) {
        if (material == null || material.isAir())
            return null;
        try {
            return metaClass(material).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean isApplicable(ItemMeta meta, Material material) {
        // Any meta of this stub fits any non-air material, whereas CraftBukkit also checks that
        // the meta kind suits the material.
        return meta == null || material != null && !material.isAir() && meta instanceof StandInItemMeta;
    }

    @Override
    public boolean equals(ItemMeta meta1, ItemMeta meta2) {
        final boolean empty1 = meta1 == null || isEmpty(meta1), empty2 = meta2 == null || isEmpty(meta2);
        if (empty1 || empty2)
            return empty1 == empty2;
        return meta1.equals(meta2);
    }

    /** The meta as the kind the type keeps: its common part copied when the kind differs. */
    @Override
    public ItemMeta asMetaFor(ItemMeta meta, Material material) {
        if (meta == null)
            return null;
        final StandInItemMeta from = (StandInItemMeta) meta;
        if (from.getClass() == metaClass(material))
            return from.clone();
        final StandInItemMeta to = (StandInItemMeta) getItemMeta(material);
        if (to == null)
            return null;
        to.copyFrom(from);
        return to;
    }

    @Override
    public Color getDefaultLeatherColor() {
        return StandInItemMeta.LeatherArmor.DEFAULT_LEATHER_COLOR;
    }

    /** The spawn egg of that entity type (TYPE_SPAWN_EGG), or null. */
    @Override
    public Material getSpawnEgg(EntityType type) {
        return type == null ? null : Material.getMaterial(type.name() + "_SPAWN_EGG");
    }

    public boolean isEmpty(ItemMeta meta) {
        return meta instanceof StandInItemMeta && ((StandInItemMeta) meta).isEmpty();
    }
}
