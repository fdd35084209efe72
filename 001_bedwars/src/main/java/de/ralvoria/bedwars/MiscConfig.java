package de.ralvoria.bedwars;

/**
 * The smaller settings that have no config class of their own and are (re)loaded with the
 * configs: the lobby hotbar items, which older versions kept in lobby.cm2 and which get converted
 * into the lobby item registry from there.
 */
public class MiscConfig {

	private MiscConfig(){ }

	public static void load(){
		// The lobby items are the only setting loaded here.
		LobbyItemConfigLoader.loadLobbyItems();
	}
}
