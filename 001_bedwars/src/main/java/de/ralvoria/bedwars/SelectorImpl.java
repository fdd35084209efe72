/*
 * Wraps a BiFunction as an ArenaSelector that chooses one RemoteArena from a list, given the
 * previous arena. registerSelectors fills the private "executor"/"instance" pair of each
 * ArenaSelectorType constant by reflection and registers the new instance with ArenaPickerAPI.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.picker.ArenaPickerAPI;
import de.ralvoria.bedwars.api.arena.picker.ArenaSelector;
import de.ralvoria.bedwars.api.arena.picker.ArenaSelectorType;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BiFunction;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.bukkit.plugin.Plugin;

@AllArgsConstructor
public class SelectorImpl implements ArenaSelector{

	@Getter private final ArenaSelectorType type;
	@Getter private final String name;
	private final BiFunction<List<? extends RemoteArena>, RemoteArena, RemoteArena> function;

	@Override
	public Plugin getPlugin(){
		// Every built-in selector reports this plugin as its owner.
		return MBedwars.instance;
	}

	@Override
	@Nullable
	public RemoteArena run(final List<? extends RemoteArena> arenas, final RemoteArena prevArena){
		return this.function.apply(arenas, prevArena);
	}

	public static void registerSelectors(){
		try{
			final Field executor = ArenaSelectorType.class.getDeclaredField("executor");
			final Field instance = ArenaSelectorType.class.getDeclaredField("instance");

			executor.setAccessible(true);
			instance.setAccessible(true);

			// Constants without an executor get no instance and are not registered.
			for(ArenaSelectorType type: ArenaSelectorType.values()){
				final BiFunction executorInstance = (BiFunction<List<? extends RemoteArena>, RemoteArena, RemoteArena>) executor.get(type);

				if(executorInstance == null)
					continue;

				// The enum name is lowercased so it fits the registry's lowercase pattern. For
				// example, FOO_BAR becomes "foo_bar". The instance is written before registration
				// because registerSelector reads it back through type.getInstance().
				instance.set(type, new SelectorImpl(type, type.name().toLowerCase(), executorInstance));

				// A rejected registration throws, and the outer catch ends the loop, so later
				// constants stay unregistered.
				if(!ArenaPickerAPI.get().registerSelector(type.getInstance()))
					throw new SecurityException("Failed to register selector " + type.name());
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
