/*
 * Turns each ArenaConditionVariableType enum constant into a condition variable whose values come
 * from two functions, one for local arenas and one for remote ones. registerConditionVariables
 * reads the enum's private valueClass, localFetcher, remoteFetcher and instance fields by
 * reflection. For each constant that has a value class, it builds one FetcherConditionVariable,
 * writes it back into that constant's instance field and registers it with the arena picker API.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.picker.ArenaPickerAPI;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariable;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariableType;
import de.ralvoria.bedwars.api.arena.picker.condition.variable.ArenaConditionVariableValue;
import de.ralvoria.bedwars.api.remote.RemoteArena;

import java.lang.reflect.Field;
import java.util.function.Function;

public class FetcherConditionVariable<T extends ArenaConditionVariableValue<?>> extends ArenaConditionVariable<T> {

	private final ArenaConditionVariableType type;
	private final Function<Arena, T> localFetcher;
	private final Function<RemoteArena, T> remoteFetcher;

	public FetcherConditionVariable(final ArenaConditionVariableType type, final Class<T> valueClass, final Function<Arena, T> localFetcher, final Function<RemoteArena, T> remoteFetcher){
		// Registered under MBedwars.instance, with the constant's name in lowercase as its id.
		super(MBedwars.instance, type.name().toLowerCase(), valueClass);

		this.type = type;
		this.localFetcher = localFetcher;
		this.remoteFetcher = remoteFetcher;
	}

	@Override
	public ArenaConditionVariableType getType(){
		return this.type;
	}

	@Override
	public T getValue(final Arena arena){
		// Delegates to the local fetcher read from the enum constant; the remote overload below
		// does the same with the remote fetcher.
		return this.localFetcher.apply(arena);
	}

	@Override
	public T getValue(final RemoteArena arena){
		return this.remoteFetcher.apply(arena);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void registerConditionVariables(){
		try{
			// All four fields are looked up before the loop, so if any is absent the catch prints
			// the error and no variable at all is registered.
			final Field valueClassField = ArenaConditionVariableType.class.getDeclaredField("valueClass");
			final Field localFetcherField = ArenaConditionVariableType.class.getDeclaredField("localFetcher");
			final Field remoteFetcherField = ArenaConditionVariableType.class.getDeclaredField("remoteFetcher");
			final Field instanceField = ArenaConditionVariableType.class.getDeclaredField("instance");

			// The fields are private to the enum, so access checks must be lifted before get and
			// set.
			valueClassField.setAccessible(true);
			localFetcherField.setAccessible(true);
			remoteFetcherField.setAccessible(true);
			instanceField.setAccessible(true);

			for(ArenaConditionVariableType type: ArenaConditionVariableType.values()){
				final Class<ArenaConditionVariableValue<?>> valueClass = (Class<ArenaConditionVariableValue<?>>) valueClassField.get(type);
				final Function<Arena, ?> localFetcher = (Function<Arena, ?>) localFetcherField.get(type);
				final Function<RemoteArena, ?> remoteFetcher = (Function<RemoteArena, ?>) remoteFetcherField.get(type);

				// Constants with a null value class are skipped and keep their instance field
				// unchanged.
				if(valueClass != null){
					// Raw constructor call, since the concrete value class is only known at
					// runtime.
					instanceField.set(type, new FetcherConditionVariable(type, valueClass, localFetcher, remoteFetcher));

					// getInstance() reads back the instance just written. A refused registration
					// throws, which ends the loop, so later constants stay unregistered; the catch
					// below prints it.
					if(!ArenaPickerAPI.get().registerConditionVariable(type.getInstance()))
						throw new SecurityException("Failed to register condition variable " + type.name());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
