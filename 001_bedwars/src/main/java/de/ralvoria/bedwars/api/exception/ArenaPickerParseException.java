package de.ralvoria.bedwars.api.exception;

/**
 * Thrown when a text isn't a valid arena picker.
 */
public class ArenaPickerParseException extends Exception {
	
	/**
	 * Exceptions are Serializable; a fixed id keeps instances readable across builds.
	 */
	private static final long serialVersionUID = 1L;
	
	public ArenaPickerParseException(String message){
		super(message);
	}
	
	public ArenaPickerParseException(String message, Throwable cause){
		super(message, cause);
	}
}
