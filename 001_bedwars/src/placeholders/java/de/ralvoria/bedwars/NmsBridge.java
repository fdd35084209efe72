// Compile-only placeholder for the 1.21/1.21.1 adapter NmsBridge, so that ServerVersion can name it in the first compile pass; the adapter pass of 001_bedwars/pom.xml compiles the real NmsBridge (001_bedwars/src/main/java) over it.
package de.ralvoria.bedwars;

public abstract class NmsBridge extends AttributeVersionAdapter2 {

	public NmsBridge() {
		// Only has to compile: the adapter pass compiles the real class over this one, so the
		// argument is never seen at run time.
		super(0);
	}
}
