/*
 * Contract for attaching a per-player packet hook and detaching it again; CHANNEL_NAME names it in
 * the pipeline.
 */
package de.ralvoria.bedwars;

public interface NetworkInjector {
	
	public static final String CHANNEL_NAME = "MBedwars_NI";
	
	public boolean inject();
	public boolean eject();

}
