// Compile-only placeholder for the 1.20.5/1.20.6 adapter CraftNmsBridge, so that ServerVersion can name it in the first compile pass; the adapter pass of 001_bedwars/pom.xml compiles the real CraftNmsBridge (001_bedwars/src/main/java) over it.
package de.ralvoria.bedwars;

public abstract class CraftNmsBridge extends ItemVersionAdapter {

	public CraftNmsBridge() {
		// The class is abstract and compile-only; this only has to match a superclass constructor.
		super(0);
	}
}
