// Compile-only placeholder for the 1.21.4 adapter NmsAdapter4, so that ServerVersion can name it in the first compile pass; the adapter pass of 001_bedwars/pom.xml compiles the real NmsAdapter4 (001_bedwars/src/main/java) over it.
package de.ralvoria.bedwars;

public abstract class NmsAdapter4 extends AttributeVersionAdapter2 {

	public NmsAdapter4() {
		// The class is abstract and compile-only; this only has to match a superclass constructor.
		super(0);
	}
}
