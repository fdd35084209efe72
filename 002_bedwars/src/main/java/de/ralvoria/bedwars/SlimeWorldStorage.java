/*
 * Hooks a slime world handler into the arena system. enable picks the handler variant by probing
 * for a class, converts each arena's slime properties into that handler's WorldDataHolder and
 * passes the arena's world to it. The hook also converts arenas added later. On disable it turns
 * the data back into plain byte-array values. Each conversion goes through toBytes and fromBytes.
 * enable must run before any other method, since they all use storage.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class SlimeWorldStorage extends PluginHookBase implements ArenaEvent {

    /**
     * Set in enable; null until then.
     */
    private WorldHandler storage;

    @Override
    public HookType getType() {
        return HookType.SlimeWorldManager;
    }

    @Override
    public void enable(final Plugin plugin) {
        boolean isAswm;

        try {
            // Any exception from the probe, such as ClassNotFoundException, selects the legacy
            // handler.
            Class.forName("com.infernalsuite.aswm.api.SlimePlugin");
            isAswm = true;
        } catch (Exception e) {
            isAswm = false;
        }

        if (isAswm)
            storage = new SlimeWorldHandler(plugin);
        else
            storage = new LegacySlimeWorldHandler(plugin);

        // Added to BedwarsGlobals.arenaListeners here and removed again in onDisable.
        BedwarsGlobals.arenaListeners.add(this);

        // Each arena has its own try block, so a failing arena is only printed and the rest still
        // run.
        for (final Arena2 arena : BedwarsGlobals.arenas) {
            try {
                // An empty holder from wrapProperties(null) is filled from the current data's
                // bytes and then replaces it.
                if (!(arena.getSlimeProperties() instanceof WorldDataHolder)) {
                    final WorldDataHolder data = storage.wrapProperties(null);
                    data.fromBytes(arena.getSlimeProperties().toBytes());

                    arena.setWorldData(data);
                }

                // Arenas whose worldName is the literal "%notdefined" are skipped. The others are
                // passed to the handler with the file from Regenerator.fileOf, and any error is
                // only printed.
                if (!arena.worldName.equals("%notdefined")) {
                    saveWorldAsync(
                            arena.worldName,
                            Regenerator.fileOf(arena),
                            (WorldDataHolder) arena.getSlimeProperties(),
                            exception -> {
                                if (exception.isPresent())
                                    exception.get().printStackTrace();
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDisable() {
        BedwarsGlobals.arenaListeners.remove(this);

        for (final Arena2 arena : BedwarsGlobals.arenas) {
            try {
                if (arena.getSlimeProperties() instanceof WorldDataHolder) {
                    // Reverses the enable conversion: the same bytes end up in a
                    // ByteArrayDataValue, so the arena no longer holds handler data.
                    final DataValue data = new DataValue.ByteArrayDataValue(null);
                    data.fromBytes(arena.getSlimeProperties().toBytes());

                    arena.setWorldData(data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpdate(final Arena2 arena, final ArenaChangeType type) {
        // Only ADD events are handled, and an arena that already holds a WorldDataHolder is left
        // unchanged.
        if (type == ArenaChangeType.ADD) {
            if (!(arena.getSlimeProperties() instanceof WorldDataHolder)) {
                try {
                    final WorldDataHolder data = storage.wrapProperties(null);
                    data.fromBytes(arena.getSlimeProperties().toBytes());

                    arena.setWorldData(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isSlimeWorld(final World world) {
        return storage.isWorldLoaded(world);
    }

    public void saveWorld(final World world, final File file, final DataValue data) throws Exception {
        storage.saveWorld(world, file, toStorageData(data));
    }

    public void saveWorldAsync(final World world,
                               final File file,
                               final DataValue data,
                               final Consumer<Optional<Exception>> callback) {
        final WorldDataHolder slimeData;

        // A conversion failure reaches the callback as Optional.of(e) and the handler is not
        // called; otherwise the handler reports through the same callback.
        try {
            slimeData = toStorageData(data);
        } catch (Exception e) {
            callback.accept(Optional.of(e));
            return;
        }

        storage.loadWorld(world.getName(), file, slimeData, callback);
    }

    public void saveWorldAsync(final String worldName,
                               final File file,
                               final DataValue data,
                               final Consumer<Optional<Exception>> callback) {
        final WorldDataHolder slimeData;

        try {
            slimeData = toStorageData(data);
        } catch (Exception e) {
            callback.accept(Optional.of(e));
            return;
        }

        // Same flow as the World overload, but passes the name to the handler's loadWorldSafely.
        storage.loadWorldSafely(worldName, file, slimeData, callback);
    }

    public @Nullable File getWorldFile(final World world) {
        return storage.getWorldFile(world);
    }

    private WorldDataHolder toStorageData(final DataValue data) throws Exception {
        // A holder is returned as it is; any other value is wrapped with its current object and
        // then overwritten from its bytes.
        if (data instanceof WorldDataHolder) {
            return (WorldDataHolder) data;
        }

        final WorldDataHolder casted = storage.wrapProperties(data.get());
        casted.fromBytes(data.toBytes());

        return casted;
    }
}
