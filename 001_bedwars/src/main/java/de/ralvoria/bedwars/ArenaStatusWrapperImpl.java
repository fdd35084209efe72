/*
 * Writes a display handler into the ArenaStatus constants by reflection, so each status renders
 * its sign text from a configured Message for the viewing CommandSender. registerWrappers must run
 * before any status is asked for its sign name.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.unsafe.ArenaStatusWrapper;

import java.lang.reflect.Field;

import org.bukkit.command.CommandSender;

public class ArenaStatusWrapperImpl implements ArenaStatusWrapper{

	private final Message status;

	public ArenaStatusWrapperImpl(final Message status){
		this.status = status;
	}

	@Override
	public String getSignName(final CommandSender sender){
		return MessageBuilder.ofConfig(status)
				.done(sender);
	}

	public static void registerWrappers(){
		setWrapper("STOPPED", Message.Sign_Stopped);
		setWrapper("LOBBY", Message.Sign_Lobby);
		setWrapper("RUNNING", Message.Sign_Running);
		// RESETTING and END_LOBBY both display the same message.
		setWrapper("RESETTING", Message.Sign_Reseting);
		setWrapper("END_LOBBY", Message.Sign_Reseting);
	}

	/**
	 * Each call catches and prints its own exception, so one failing constant does not stop the
	 * others from being set.
	 */
	private static void setWrapper(final String fieldName, final Message status){
		try {
			final Field field = ArenaStatus.class.getDeclaredField("wrapper");

			field.setAccessible(true);
			field.set(ArenaStatus.valueOf(fieldName), new ArenaStatusWrapperImpl(status));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
