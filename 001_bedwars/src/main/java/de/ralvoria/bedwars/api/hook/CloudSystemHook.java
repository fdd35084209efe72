package de.ralvoria.bedwars.api.hook;

import de.ralvoria.bedwars.api.arena.ArenaStatus;

/**
 * Connects to a cloud system, to which the state of this server's arena is reported.
 */
public interface CloudSystemHook extends Hook {
	
	/**
	 * Reports the current state of the server's arena to the cloud system.
	 */
	void applyInfo(ServerInfoDto info);
	
	/**
	 * The name under which the cloud system knows this server.
	 */
	String getServerName();
	
	
	/**
	 * The state of the arena of a server.
	 */
	class ServerInfoDto {
		
		/**
		 * Fields are final and are not checked, so any of the object fields can be null if it is
		 * passed in that way.
		 */
		private final String arenaName;
		private final ArenaStatus status;
		private final int activePlayers;
		private final int maxPlayers;
		private final String extra;
		
		public ServerInfoDto(String arenaName, ArenaStatus status, int activePlayers, int maxPlayers, String extra){
			this.arenaName = arenaName;
			this.status = status;
			// The two player counts are stored as given and are not checked against each other.
			this.activePlayers = activePlayers;
			this.maxPlayers = maxPlayers;
			this.extra = extra;
		}
		
		public String getArenaName(){
			return this.arenaName;
		}
		
		public ArenaStatus getStatus(){
			return this.status;
		}
		
		public int getActivePlayers(){
			return this.activePlayers;
		}
		
		public int getMaxPlayers(){
			return this.maxPlayers;
		}
		
		/**
		 * The configured extra text, with the arena's placeholders already filled in.
		 */
		public String getExtra(){
			return this.extra;
		}
	}
}
