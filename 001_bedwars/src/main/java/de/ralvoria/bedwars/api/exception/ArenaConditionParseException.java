package de.ralvoria.bedwars.api.exception;

/**
 * Thrown when a text isn't a valid arena condition.
 */
public class ArenaConditionParseException extends Exception {
	
	/**
	 * Exceptions are Serializable, and a fixed id keeps serialized instances readable across
	 * builds.
	 */
	private static final long serialVersionUID = 1L;
	
	public ArenaConditionParseException(String message){
		super(message);
	}
	
	public ArenaConditionParseException(String message, Throwable cause){
		super(message, cause);
	}
}
