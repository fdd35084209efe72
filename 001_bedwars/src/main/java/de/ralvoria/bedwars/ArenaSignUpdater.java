/*
 * Refreshes join-arena signs when an arena changes. After register adds it to the arena manager,
 * each change scans every special block of every loaded world and updates the join signs that
 * point to the changed arena.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.JoinArenaSignBlock;
import de.ralvoria.bedwars.api.world.block.SpecialBlock;

import org.bukkit.Bukkit;
import org.bukkit.World;

public class ArenaSignUpdater implements ArenaEvent {

    public void register() {
        ServiceRegistry.arenaManager.addListener(this);
    }

	@Override
	public void onUpdate(Arena2 arena, ArenaChangeType changeType) {
		// Local Arena2 updates take the same path as remote changes, through asRemote.
		onArenaChange(arena.asRemote(), changeType);
	}

    @Override
    public void onArenaChange(RemoteArena arena, ArenaChangeType changeType) {
        for (final World world : Bukkit.getWorlds()) {
            final WorldUtil worldUtil = WorldUtil.get(world);

            for (final SpecialBlock block : worldUtil.getBlocks()) {
                if (block.getType() != BlockType.JOIN_ARENA_SIGN)
                    continue;

                final JoinArenaSignBlock sign = (JoinArenaSignBlock) block;

                // Matching is by identity: the sign is updated only if looking up its arena name
                // returns this very RemoteArena object.
                if (arena != ServiceRegistry.arenaManager.getArenaByName(sign.getArenaName()))
                    continue;

                sign.update();
            }
        }
    }
}
