// Compile-only placeholder for the 1.19 adapter CraftBukkitV1_19Adapter, so that ServerVersion can name it in the first compile pass; the adapter pass of 001_bedwars/pom.xml compiles the real CraftBukkitV1_19Adapter (001_bedwars/src/main/java) over it.
package de.ralvoria.bedwars;

public abstract class CraftBukkitV1_19Adapter extends NmsHandler {

	public CraftBukkitV1_19Adapter() {
		// The class is abstract and compile-only, so this only has to match a constructor of the
		// superclass.
		super(0);
	}
}
