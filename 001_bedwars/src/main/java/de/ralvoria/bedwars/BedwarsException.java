/*
 * Checked exception for plugin errors; the no-argument form uses a generic message.
 */
package de.ralvoria.bedwars;

public class BedwarsException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public BedwarsException(){
		this("Something unexpected happend.");
	}
	
	public BedwarsException(String desc){
		super(desc);
	}

}
