package de.ralvoria.bedwars.api;

/**
 * A lobby item that another plug-in adds (older API), found by its name.
 */
public class CustomLobbyItem {

	private final String name;

	public CustomLobbyItem(String name){
		this.name = name;
	}

	public String getName(){
		return this.name;
	}
}
