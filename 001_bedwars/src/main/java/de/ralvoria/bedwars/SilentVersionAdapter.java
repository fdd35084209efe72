/*
 * Implements setEntitySilent directly with Bukkit's Entity.setSilent, so silencing needs no
 * version-specific code.
 */
package de.ralvoria.bedwars;

import org.bukkit.entity.Entity;

public abstract class SilentVersionAdapter extends InteractionVersionAdapter {

    public SilentVersionAdapter(int threadPoolThreads) {
        super(threadPoolThreads);
    }

    @Override
    public void setEntitySilent(Entity e, boolean silent){
        e.setSilent(silent);
    }
}
