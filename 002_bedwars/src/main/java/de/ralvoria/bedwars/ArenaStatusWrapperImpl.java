/*
 * Gives each ArenaStatus constant the sign text configured for it. registerWrappers writes,
 * through reflection, a wrapper holding a message key into the enum's private wrapper field, and
 * getSignName builds that message for the given sender.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.unsafe.ArenaStatusWrapper;

import java.lang.reflect.Field;

import org.bukkit.command.CommandSender;

public class ArenaStatusWrapperImpl implements ArenaStatusWrapper {

    private final MessageKey arena;

    public ArenaStatusWrapperImpl(MessageKey key){
        this.arena = key;
    }

    @Override
    public String getSignName(CommandSender sender){
        return MessageBuilder.ofConfig(this.arena).done(sender);
    }

    public static void registerWrappers(){
        setWrapper("STOPPED", MessageKey.Sign_Stopped);
        setWrapper("LOBBY", MessageKey.Sign_Lobby);
        setWrapper("RUNNING", MessageKey.Sign_Running);
        setWrapper("RESETTING", MessageKey.Sign_Reseting);
        // END_LOBBY uses the same sign message as RESETTING.
        setWrapper("END_LOBBY", MessageKey.Sign_Reseting);
    }

    private static void setWrapper(String statusName, MessageKey key){
        try{
            // hack into the enum to instantiate our values
            Field fieldWrapper = ArenaStatus.class.getDeclaredField("wrapper");

            fieldWrapper.setAccessible(true);
            // valueOf throws on an unknown status name; like reflection errors this is only
            // printed, and other statuses are still set because each call has its own try.
            fieldWrapper.set(ArenaStatus.valueOf(statusName), new ArenaStatusWrapperImpl(key));
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
