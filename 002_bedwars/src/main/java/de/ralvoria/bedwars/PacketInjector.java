/*
 * Contract for attaching and detaching a packet interceptor; HANDLER_NAME is its pipeline name.
 */
package de.ralvoria.bedwars;

public interface PacketInjector {

	String HANDLER_NAME = "MBedwars_NI";

	boolean inject();

	boolean eject();

}
