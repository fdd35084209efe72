// Stand-in for the AdvancedReplay plug-in's API (not served here).
package me.jumper251.replay.replaysystem;

import me.jumper251.replay.replaysystem.recording.Recorder;

public interface Replay {

    boolean isRecording();

    Recorder getRecorder();
}
