/*
 * Hook that selects a world backend when it is enabled and hands it the arenas' world data. It
 * probes for library classes to pick a version, builds the matching WorldAdapter, converts each
 * arena's stored data into the backend's PropertyMapCodec and loads each defined arena world. On
 * disable it turns the codecs back into plain byte holders. Arenas added later are converted
 * through the listener. The public methods forward to the backend after converting the holder.
 */
package de.ralvoria.bedwars;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class SlimeBackendSelector extends PluginHookBase implements ArenaEvent {
	private WorldAdapter backend;

	@Override
	public HookType getType() {
		return HookType.SlimeWorldManager;
	}

	@Override
	public void enable(final Plugin plugin) {
		// SWPlugin present gives 3; otherwise SlimePlugin present gives 2; if neither class is
		// found the result is 1.
		byte version;
		try {
			Class.forName("com.infernalsuite.aswm.plugin.SWPlugin");
			version = 3;
		} catch (Exception e) {
			try {
				Class.forName("com.infernalsuite.aswm.api.SlimePlugin");
				version = 2;
			} catch (Exception e2) {
				version = 1;
			}
		}

		// Versions 2 and 3 both use SlimeWorldBackend, which picks the legacy or modern API from
		// the number.
		if (version >= 2)
			backend = new SlimeWorldBackend(plugin, version);
		else
			backend = new SlimeWorldAdapter(plugin);

		ServiceRegistry.arenaManager.addListener(this);

		for (final Arena2 arena : ServiceRegistry.arenaManager.getAll()) {
			try {
				// convert the stored data into the backend's holder
				if ( !(arena.getWorldData() instanceof PropertyMapCodec) ) {
					final ValueHolder holder = backend.createHolder(null);
					// Only the bytes carry over, so the new holder is rebuilt from the arena's
					// serialized data.
					holder.setBytes(arena.getWorldData().getBytes());
					arena.setWorldData(holder);
				}

				// "%notdefined" marks an arena with no world set, and such an arena is skipped.
				if (!arena.getWorldName().equals("%notdefined"))
					loadWorldIfAbsent(arena.getWorldName(), Regenerator.fileOf(arena), (PropertyMapCodec) arena.getWorldData(), ex -> {
							if (ex.isPresent())
								ex.get().printStackTrace();
					});
			} catch (Exception e) {
				// A failure for one arena is printed and the loop moves on to the next.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDisable() {
		ServiceRegistry.arenaManager.removeListener(this);

		// convert the backend's holders back into plain byte holders
		for ( final Arena2 arena : ServiceRegistry.arenaManager.getAll() ) {
			try {
				if ( arena.getWorldData() instanceof PropertyMapCodec ) {
					// Copies the codec's bytes into a plain ByteValueHolder, so the arena keeps
					// its data once this hook is gone.
					final ValueHolder holder = new ValueHolder.ByteValueHolder(null);
					holder.setBytes(arena.getWorldData().getBytes());
					arena.setWorldData(holder);
				}
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUpdate(final Arena2 arena, final ArenaChangeType type) {
		// Only newly added arenas are converted; every other change type is ignored.
		if ( type == ArenaChangeType.ADD ) {
			// convert the stored data into the backend's holder
			if ( !( arena.getWorldData() instanceof PropertyMapCodec ) ) {
				try {
					final ValueHolder holder = backend.createHolder(null);
					holder.setBytes(arena.getWorldData().getBytes());
					arena.setWorldData(holder);
				} catch (RuntimeException e) {
					// Unchecked exceptions reach the caller, while checked ones are only printed.
					throw e;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
		}
	}

	public boolean isLoaded(final World world) {
		return backend.isLoaded(world);
	}

	public boolean isSlimeWorld(final World world) {
		return backend.isSlimeWorld(world);
	}

	public void saveWorldTo(final World world, final File file, final ValueHolder holder) {
		backend.saveWorld(world, file, toHolder(holder));
	}

	public void loadWorld(final String worldName, final File file,
						  final ValueHolder holder, final Consumer<Optional<Exception>> cb) {
		PropertyMapCodec codec;

		try {
			codec = toHolder(holder);
		} catch (Exception e) {
			cb.accept(Optional.of(e));
			return;
		}

		backend.loadWorld(worldName, file, codec, cb);
	}

	public void loadWorldIfAbsent(final String worldName, final File file,
								  final ValueHolder holder, final Consumer<Optional<Exception>> cb) {
		PropertyMapCodec codec;

		try {
			codec = toHolder(holder);
		} catch (Exception e) {
			cb.accept(Optional.of(e));
			return;
		}

		backend.loadWorldIfAbsent(worldName, file, codec, cb);
	}

	private PropertyMapCodec toHolder(final ValueHolder origin) {
		// An existing codec is passed through as is; any other holder is copied into a new backend
		// holder, first from its value and then overwritten from its bytes.
		if ( origin instanceof PropertyMapCodec )
			return (PropertyMapCodec) origin;

		final PropertyMapCodec holder = backend.createHolder(origin.get());
		holder.setBytes(origin.getBytes());
		return holder;
	}

}
