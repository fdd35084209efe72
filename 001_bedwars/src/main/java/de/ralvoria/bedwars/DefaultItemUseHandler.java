/*
 * Turns a session factory into a SpecialItemUseHandler: each openSession builds a session for the
 * event, runs its useItem once and returns it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.event.player.PlayerUseSpecialItemEvent;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseHandler;
import de.ralvoria.bedwars.api.game.specialitem.SpecialItemUseSession;

import java.util.function.Function;

import org.bukkit.plugin.Plugin;

public class DefaultItemUseHandler implements SpecialItemUseHandler {

	private final Function<PlayerUseSpecialItemEvent, ItemUseSession> sessionFactory;

	public DefaultItemUseHandler(Function<PlayerUseSpecialItemEvent, ItemUseSession> sessionFactory){
		this.sessionFactory = sessionFactory;
	}

	@Override
	public Plugin getPlugin(){
		return MBedwars.instance;
	}

	@Override
	public SpecialItemUseSession openSession(PlayerUseSpecialItemEvent event){
		final ItemUseSession session = sessionFactory.apply(event);

		// If the factory returns null, no session is opened.
		if(session == null)
			return null;

		// An exception from useItem is only printed, and the session is still returned.
		try{
			session.useItem(event);
		}catch(Throwable e){
			e.printStackTrace();
		}

		return session;
	}
}
