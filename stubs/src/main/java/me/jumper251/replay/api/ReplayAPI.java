// Stand-in for the AdvancedReplay plug-in's API (not served here).
package me.jumper251.replay.api;

import me.jumper251.replay.ReplaySystem;
import me.jumper251.replay.replaysystem.Replay;
import me.jumper251.replay.replaysystem.recording.Recorder;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ReplayAPI {

    private static final ReplayAPI INSTANCE = new ReplayAPI();

    private ReplayAPI() {
    }

    public static ReplayAPI getInstance() {
        return INSTANCE;
    }

    /** Starts recording the players; the recording ends when its recorder stops (and is kept if saved). */
    public Replay recordReplay(String name, CommandSender sender, Player... players) {
        return new Replay() {
            private volatile boolean recording = true;

            @Override
            public boolean isRecording() {
                return recording;
            }

            @Override
            public Recorder getRecorder() {
                return save -> {
                    if (!recording)
                        return;
                    recording = false;
                    if (save)
                        ReplaySystem.getInstance().save(name, players.length);
                };
            }
        };
    }
}
