package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Keeps the world name separately, so the world can be re-attached after it unloads and loads
 * again.
 */
public class LazyLocation {

    private Location location;
    private String world;

    public LazyLocation(){
        this(null);
    }

    public LazyLocation(final @Nullable Location location){
        this.location = location;
        // The name stays null only when there is no location or it has no world.
        this.world = (this.location != null && this.location.getWorld() != null) ? this.location.getWorld().getName() : null;
    }

    public boolean isPresent(){
        // Counts as present if the location's world is loaded, or if a world with the stored name
        // exists.
        return (this.location != null) && (ParseUtil.isWorldLoaded(this.location) || (this.world != null && Bukkit.getWorld(this.world) != null));
    }

    /**
     * Returns the location with its world resolved.
     * @return The location, or null if there is none or its world isn't loaded.
     */
    @Nullable
    public Location getLocation(){
        if (this.location != null) {
            // Re-attaches the world by its stored name. This mutates the held Location.
            if (!ParseUtil.isWorldLoaded(this.location)) {
                final World world = this.world != null ? Bukkit.getWorld(this.world) : null;

                if (world == null)
                    return null;
                else
                    this.location.setWorld(world);
            }

            return this.location;
        } else {
            return null;
        }
    }

    /**
     * Returns the location. Location or world can be null
     * @return The location. Location or world can be null.
     */
    @Nullable
    public Location getRawLocation(){
        return this.location;
    }

    public String getWorldName(){
        return this.world;
    }

    public void setLocation(final @Nullable Location location){
        // Clearing the location keeps the stored world name.
        if (location == null) {
            this.location = null;
        } else {
            this.location = location;
            this.world = location.getWorld() != null ? location.getWorld().getName() : null;
        }
    }

    public void setWorldName(final String world){
        this.world = world;
    }
}
