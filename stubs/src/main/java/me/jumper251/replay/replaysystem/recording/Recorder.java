// Stand-in for the AdvancedReplay plug-in's API (not served here).
package me.jumper251.replay.replaysystem.recording;

public interface Recorder {

    void stop(boolean save);
}
