/*
 * Unchecked exception that carries only a description, passed on as its message.
 */
package de.ralvoria.bedwars;

public class BedwarsRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	
	public BedwarsRuntimeException(String desc) {
		super(desc);
	}

}
