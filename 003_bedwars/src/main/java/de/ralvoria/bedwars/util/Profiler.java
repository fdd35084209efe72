/*
 * Times named sections in milliseconds: start or split sets the reference time, while record,
 * split and stop store the elapsed time under a section key; a time of zero means no measurement
 * is running.
 */
package de.ralvoria.bedwars.util;

import java.util.HashMap;
import java.util.Map;

public class Profiler {
	
	public boolean enabled;
	private long time = 0L;
	private final Map<String, Long> data;
	
	public Profiler(boolean enabled) {
		this.enabled = enabled;
		this.data = new HashMap<>(8);
	}
	
	public void start() {
		if(!enabled)
			return;
		
		time = System.currentTimeMillis();
	}
	
	public void stop(ProfilerSection section){
		stop(section, null);
	}
	
	public void stop(ProfilerSection section, String s) {
		// A stop without an enabled start is ignored.
		if(time == 0L)
			return;
		
		record(section, s);
		time = 0L;
	}
	
	public void record(ProfilerSection section){
		record(section, null);
	}
	
	public void record(ProfilerSection section, String s){
		// The key is the section name plus ": s" when given; the same key again overwrites the
		// earlier time.
		data.put(section + (s != null ? ": " + s : ""), System.currentTimeMillis() - time);
	}
	
	public void split(ProfilerSection section){
		split(section, null);
	}
	
	public void split(ProfilerSection section, String s) {
		record(section, s);
		// Restarting the clock makes consecutive splits measure consecutive spans.
		time = System.currentTimeMillis();
	}
	
	public Map<String, Long> getData(){
		return data;
	}
	
	
	public static enum ProfilerSection {
		HOLOGRAM_MANAGER_SCHEDULER,
		ARENA_SCHEDULER,
		ALL_ARENAS_SCHEDULER,
		BUNGEECORD_SCHEDULER,
		OPEN_SHOP,
		OPEN_UPGRADE_SHOP,
		DEBUG;
	}
}
