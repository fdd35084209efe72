// Stand-in server (no Minecraft server can be had here): makes the entity object for a type or an API interface.
package standin.server.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Villager;
import org.bukkit.entity.Wolf;
import org.bukkit.inventory.ItemStack;

public final class StandInEntityFactory {

    private StandInEntityFactory() {
    }

    /** A new, not yet spawned entity of that type; null for types that cannot be spawned. */
    public static StandInEntity create(EntityType type, Location location) {
        switch (type) {
        case ARMOR_STAND:
            return new StandInEntities.StandInArmorStand(location);
        case ARROW:
        case SPECTRAL_ARROW:
            return new StandInEntities.StandInArrow(location);
        case SNOWBALL:
            return new StandInEntities.StandInSnowball(location);
        case FIREBALL:
        case SMALL_FIREBALL:
            return new StandInEntities.StandInFireball(location);
        case PRIMED_TNT:
        case TNT:
            return new StandInEntities.StandInTNTPrimed(location);
        case SHEEP:
            return new StandInEntities.StandInSheep(location);
        case WOLF:
            return new StandInEntities.StandInWolf(location);
        case VILLAGER:
            return new StandInEntities.StandInVillager(location);
        case DROPPED_ITEM:
        case ITEM:
            // An item entity made by type always starts with a fixed stack of one stone here; set
            // the real item on it afterwards.
            return new StandInItem(location, new ItemStack(Material.STONE));
        case ITEM_FRAME:
        case PAINTING:
            return new StandInEntities.StandInHanging(type, location);
        case PLAYER:
        case UNKNOWN:
        case LIGHTNING:
        case FISHING_HOOK:
            return null;
        default:
            if (type.isAlive())
                return new StandInEntities.StandInMob(type, location);
            return new StandInEntity(type, location);
        }
    }

    /** A new entity for the API interface (Sheep.class, ArmorStand.class ...). */
    public static StandInEntity create(Class<? extends Entity> clazz, Location location) {
        final EntityType type;
        // A subinterface falls into the first branch it extends, so SmallFireball gives a plain
        // FIREBALL here, and any interface not listed gives null, where a Bukkit server's
        // World.spawn throws IllegalArgumentException.
        if (ArmorStand.class.isAssignableFrom(clazz))
            type = EntityType.ARMOR_STAND;
        else if (Arrow.class.isAssignableFrom(clazz))
            type = EntityType.ARROW;
        else if (Snowball.class.isAssignableFrom(clazz))
            type = EntityType.SNOWBALL;
        else if (Fireball.class.isAssignableFrom(clazz))
            type = EntityType.FIREBALL;
        else if (TNTPrimed.class.isAssignableFrom(clazz))
            type = EntityType.PRIMED_TNT;
        else if (Sheep.class.isAssignableFrom(clazz))
            type = EntityType.SHEEP;
        else if (Wolf.class.isAssignableFrom(clazz))
            type = EntityType.WOLF;
        else if (Villager.class.isAssignableFrom(clazz))
            type = EntityType.VILLAGER;
        else if (Item.class.isAssignableFrom(clazz))
            type = EntityType.DROPPED_ITEM;
        else
            return null;
        return create(type, location);
    }
}
