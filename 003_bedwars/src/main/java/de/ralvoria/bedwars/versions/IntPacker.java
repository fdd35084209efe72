package de.ralvoria.bedwars.versions;

public class IntPacker {
	
	// combines both values into a single long
	public static long toLong(int a, int b) {
		// Subtracting Integer.MIN_VALUE as a long adds 2^31 to the sum.
		return ((long) a << 32) + b - (long) Integer.MIN_VALUE;
	}
}
