// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit;

public enum SoundCategory {

    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE;
}
