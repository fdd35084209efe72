package de.ralvoria.bedwars;

/**
 * A placeholder that stands for a whole group of values under one name; the registry maps its
 * name to the text that replaces it (see PlaceholderRegistry#addGroupReplacement).
 */
public class GroupPlaceholder {

	private final String name;

	/**
	 * Requires a non-empty name.
	 */
	public GroupPlaceholder(String name){
		if(name == null || name.isEmpty())
			throw new IllegalArgumentException("Invalid placeholder name");

		this.name = name;
	}

	public String getName(){
		return this.name;
	}

	@Override
	public boolean equals(Object obj){
		return obj instanceof GroupPlaceholder && ((GroupPlaceholder) obj).name.equals(this.name);
	}

	@Override
	public int hashCode(){
		return this.name.hashCode();
	}

	@Override
	public String toString(){
		return this.name;
	}
}
