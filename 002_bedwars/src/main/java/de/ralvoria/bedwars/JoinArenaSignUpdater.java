/*
 * Redraws join-arena signs when an arena changes. registerListener adds the instance to the shared
 * list that arena events are delivered to. For each change, every loaded world's special block
 * storage is scanned for join-arena signs whose arena name resolves to the changed remote arena,
 * and each match is updated.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.world.block.BlockType;
import de.ralvoria.bedwars.api.world.block.JoinArenaSignBlock;
import de.ralvoria.bedwars.api.world.block.SpecialBlock;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Registers into BedwarsGlobals.arenaListeners, the list that ArenaEventListener notifies.
 */
public class JoinArenaSignUpdater implements ArenaEvent {

    public void registerListener(){
        BedwarsGlobals.arenaListeners.add(this);
    }

    @Override
    public void onUpdate(Arena2 arena, ArenaEvent.ArenaChangeType type){
        // Changes to a local Arena2 take the same path through its remote view.
        onArenaChange(arena.getRemote(), type);
    }

    @Override
    public void onArenaChange(RemoteArena remoteArena, ArenaEvent.ArenaChangeType type){
        for(World world : Bukkit.getWorlds()){
            // forWorld creates, loads and registers a storage for any world that does not have one
            // yet.
            final WorldSpecialBlockStorage storage = WorldSpecialBlockStorage.forWorld(world);

            for(SpecialBlock block : storage.getBlocks()){
                if(block.getType() != BlockType.JOIN_ARENA_SIGN)
                    continue;

                final JoinArenaSignBlock signBlock = (JoinArenaSignBlock) block;

                // The comparison is by reference, so signs naming another arena, or a name that
                // resolves to nothing, are skipped.
                if(remoteArena != BedwarsGlobals.findRemoteArena(signBlock.getArenaName()))
                    continue;

                signBlock.update();
            }
        }
    }
}
