// Compile-only placeholder for the 1.18.2 adapter NmsVersionAdapter2, so that ServerVersion can name it in the first compile pass; the adapter pass of 001_bedwars/pom.xml compiles the real NmsVersionAdapter2 (001_bedwars/src/main/java) over it.
package de.ralvoria.bedwars;

public abstract class NmsVersionAdapter2 extends HeightVersionAdapter {

	public NmsVersionAdapter2() {
		// Only has to compile: the adapter pass compiles the real class over this one, so the
		// argument is never seen at run time.
		super(0);
	}
}
