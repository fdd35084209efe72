// Stand-in for the AdvancedReplay plug-in's API (not served here).
package me.jumper251.replay.api;

import me.jumper251.replay.replaysystem.Replay;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public abstract class ReplayAPI {

    public static ReplayAPI getInstance() {
        return null;
    }

    public abstract Replay recordReplay(String name, CommandSender sender, Player... players);
}
