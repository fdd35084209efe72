package de.ralvoria.bedwars.api.exception;

/**
 * Thrown when an arena can't be created from what was given to the builder.
 */
public class ArenaBuildException extends Exception {
	
	/**
	 * Exceptions are Serializable, and a fixed id keeps serialized instances readable across
	 * builds.
	 */
	private static final long serialVersionUID = 1L;
	
	public ArenaBuildException(String message){
		super(message);
	}
	
	public ArenaBuildException(String message, Throwable cause){
		super(message, cause);
	}
}
