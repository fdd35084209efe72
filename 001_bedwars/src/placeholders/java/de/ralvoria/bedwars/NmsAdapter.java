// Compile-only placeholder for the 1.18.1 adapter NmsAdapter, so that ServerVersion can name it in the first compile pass; the adapter pass of 001_bedwars/pom.xml compiles the real NmsAdapter (001_bedwars/src/main/java) over it.
package de.ralvoria.bedwars;

public abstract class NmsAdapter extends NmsAdapterBase {

	public NmsAdapter() {
		super(0);
	}
}
