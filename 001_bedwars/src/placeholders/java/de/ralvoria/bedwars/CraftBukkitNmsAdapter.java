// Compile-only placeholder for the 1.20.3/1.20.4 adapter CraftBukkitNmsAdapter, so that ServerVersion can name it in the first compile pass; the adapter pass of 001_bedwars/pom.xml compiles the real CraftBukkitNmsAdapter (001_bedwars/src/main/java) over it.
package de.ralvoria.bedwars;

public abstract class CraftBukkitNmsAdapter extends ItemVersionAdapter {

	public CraftBukkitNmsAdapter() {
		// The class is abstract and compile-only, so this only has to match a constructor of the
		// superclass.
		super(0);
	}
}
