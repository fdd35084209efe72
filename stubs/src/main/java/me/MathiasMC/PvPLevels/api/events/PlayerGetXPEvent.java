// Stand-in for the PvPLevels plug-in's API (not served here).
package me.MathiasMC.PvPLevels.api.events;

import me.MathiasMC.PvPLevels.PvPLevels;
import me.MathiasMC.PvPLevels.data.PlayerConnect;
import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

import java.util.ArrayList;
import java.util.List;

public class PlayerGetXPEvent extends Event implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Entity entity;
    private final PlayerConnect playerConnect;
    private final long xp;
    private String key;
    private List<String> commands = new ArrayList<>();
    private boolean cancelled;

    public PlayerGetXPEvent(Player player, Entity entity, PlayerConnect playerConnect, long xp) {
        this.player = player;
        this.entity = entity;
        this.playerConnect = playerConnect;
        this.xp = xp;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The commands that PvPLevels runs for an experience gain of this event's key. */
    public List<String> getDefaultCommands() {
        return new ArrayList<>(PvPLevels.getInstance().getConfig().getStringList("commands." + key));
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    /** Gives the player the experience and runs the commands (as the console). */
    public void execute() {
        playerConnect.setXp(xp);
        for (String command : commands)
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{player}", player.getName()).replace("{xp}", String.valueOf(xp)));
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
