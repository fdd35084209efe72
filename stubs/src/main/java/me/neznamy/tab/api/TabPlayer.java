// Stand-in for the TAB plug-in's API (not served here).
package me.neznamy.tab.api;

public interface TabPlayer {
}
