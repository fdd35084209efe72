/*
 * Wraps each ArenaSelectorType's selection function as an ArenaSelector and registers it.
 * registerSelectors uses reflection to read each enum constant's private executor field and to
 * write a new ArenaSelectorImpl into its instance field. It then registers that instance through
 * ArenaPickerAPI. run simply forwards to the stored function, and the registry name is the enum
 * name in lower case.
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

import org.bukkit.plugin.Plugin;

public class ArenaSelectorImpl implements ArenaSelector  {

    private final ArenaSelectorType type;
    private final String name;
    private final BiFunction<List<? extends RemoteArena>, RemoteArena, RemoteArena> function;

    @Override
    public ArenaSelectorType getType(){
        return this.type;
    }

    @Override
    public Plugin getPlugin(){
        return MBedwars.instance;
    }

    @Override
    public String getName(){
        return this.name;
    }

    @Override
    @Nullable
    public RemoteArena run(List<? extends RemoteArena> arenas, RemoteArena previousPick){
        // The arena list and previous pick go to the function as given, and its possibly null
        // result is returned unchanged.
        return this.function.apply(arenas, previousPick);
    }

    public static void registerSelectors(){
        try{
            // hack into the enum to instantiate our values
            Field fieldExecutor = ArenaSelectorType.class.getDeclaredField("executor");
            Field fieldInstance = ArenaSelectorType.class.getDeclaredField("instance");

            fieldExecutor.setAccessible(true);
            fieldInstance.setAccessible(true);

            for(ArenaSelectorType type:ArenaSelectorType.values()){
                @SuppressWarnings("unchecked")
                BiFunction<List<? extends RemoteArena>, RemoteArena, RemoteArena> function =
                        (BiFunction<List<? extends RemoteArena>, RemoteArena, RemoteArena>) fieldExecutor.get(type);

                // Constants without an executor get no instance and no selector.
                if(function == null)
                    continue;

                // A constant named FOO_BAR, for example, is registered as "foo_bar", which fits
                // the selector name pattern.
                fieldInstance.set(type, new ArenaSelectorImpl(type, type.name().toLowerCase(), function));

                // register
                if(!ArenaPickerAPI.get().registerSelector(type.getInstance()))
                    throw new SecurityException("Failed to register selector " + type.name());
            }
        }catch(Exception e){
            // Reflection or registration failures are only printed and never reach the caller.
            e.printStackTrace();
        }
    }

    public ArenaSelectorImpl(ArenaSelectorType type, String name, BiFunction<List<? extends RemoteArena>, RemoteArena, RemoteArena> function){
        this.type = type;
        this.name = name;
        this.function = function;
    }
}
