package de.ralvoria.bedwars;

/**
 * A value in a configuration file is missing or invalid; the message says which and why.
 */
public class ConfigException extends RuntimeException {

	public ConfigException(String message){
		super(message);
	}
}
