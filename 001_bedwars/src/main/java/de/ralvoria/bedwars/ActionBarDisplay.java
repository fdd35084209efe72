package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.GameAPI;
import de.ralvoria.bedwars.api.arena.Arena;
import de.ralvoria.bedwars.api.arena.Team;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * The action bar of a player in an arena: it shows the configured ingame text (actionbar-ingame-text
 * with the team placeholders), or for a moment a message given with {@link #setMessage(String)}
 * (e.g. the respawn countdown). The arena ticker calls {@link #update()} to keep it on screen.
 */
public class ActionBarDisplay {

	/**
	 * Kept per player; the arena ticker resends it, since nothing here repeats by itself.
	 */
	private final Player player;
	private boolean started = false;
	private boolean visible = true;
	@Nullable private String message;

	public ActionBarDisplay(Player player){
		this.player = player;
	}

	/**
	 * Starts showing the bar.
	 *
	 * @param delayed true: it first shows with the next {@link #update()}, e.g. when the player is
	 *                  only about to be teleported into the arena
	 */
	public void start(boolean delayed){
		this.started = true;
		this.visible = true;
		this.message = null;

		// A non-delayed start sends at once, so the bar appears before the first tick.
		if(!delayed)
			update();
	}

	/**
	 * Hides or shows the ingame text again. While the player is spectating (e.g. after a death)
	 * a hidden bar stays hidden; it comes back on its own afterwards.
	 */
	public void setVisible(boolean visible){
		this.visible = visible;

		// An empty text clears the bar at once. A pending message is left on screen, because
		// update() keeps resending it.
		if(!visible && this.message == null)
			send("");
	}

	public boolean isVisible(){
		return this.visible;
	}

	/**
	 * Shows the given message at once in place of the ingame text. It stays until the ingame text
	 * is visible again (or until null is given).
	 */
	public void setMessage(@Nullable String message){
		this.message = message;

		if(message != null)
			send(message);
		else
			update();
	}

	/**
	 * Sends the current text again (the client only keeps an action bar for a few seconds).
	 */
	public void update(){
		// Before start() or once the player is offline, nothing is sent.
		if(!this.started || !this.player.isOnline())
			return;

		// hidden because of a death: show again once the player plays again
		if(!this.visible && !GameAPI.get().isSpectator(this.player)){
			this.visible = true;
			this.message = null;
		}

		// A message wins over the ingame text and is resent even while the bar is hidden.
		if(this.message != null){
			send(this.message);
			return;
		}

		if(!this.visible)
			return;

		final String text = buildIngameText();

		if(text != null)
			send(text);
	}

	@Nullable
	private String buildIngameText(){
		final Arena arena = GameAPI.get().getArenaByPlayer(this.player);

		if(arena == null)
			return null;

		final Team team = arena.getPlayerTeam(this.player);

		if(team == null)
			return null;

		// Both {team-display-name} and {team-name} get the display name in the player's language.
		// Counts are plain numbers, e.g. "2" and "4".
		return ChatColor.translateAlternateColorCodes('&', Config2.actionbar_ingame_text)
				.replace("{team-color}", team.getBungeeChatColor().toString())
				.replace("{team-display-name}", team.getDisplayName(this.player))
				.replace("{team-name}", team.getDisplayName(this.player))
				.replace("{team-players}", "" + arena.getPlayersInTeam(team).size())
				.replace("{players-per-team}", "" + arena.getPlayersPerTeam());
	}

	private void send(String text){
		ServerVersion.getNms().sendActionBar(this.player, text);
	}
}
