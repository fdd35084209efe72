package de.ralvoria.bedwars.api.gui;

/**
 * An anvil window in which a player types a text. The server version's adapter opens it.
 */
public class AnvilGUI {
	
	private final String title;
	private final String defaultMessage;
	
	public AnvilGUI(String title, String defaultMessage){
		this.title = title;
		this.defaultMessage = defaultMessage;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	/**
	 * The text the input starts with.
	 */
	public String getDefaultMessage(){
		return this.defaultMessage;
	}
}
