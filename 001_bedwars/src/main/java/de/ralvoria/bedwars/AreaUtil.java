package de.ralvoria.bedwars;

/**
 * Small helpers for rectangular areas and distances.
 */
public class AreaUtil {

	private AreaUtil(){ }

	/**
	 * Whether the position lies in the rectangle of the two corners, both included. The corners
	 * may be given in any order.
	 */
	public static boolean isInside(int x1, int y1, int x2, int y2, int x, int y){
		// Both bounds are inclusive: corners (2,1) and (0,3) take in x 0 to 2 and y 1 to 3.
		return x >= Math.min(x1, x2) && x <= Math.max(x1, x2) &&
				y >= Math.min(y1, y2) && y <= Math.max(y1, y2);
	}

	public static int square(int value){
		// Overflows for values beyond 46340 either way, as 46341 squared exceeds
		// Integer.MAX_VALUE.
		return value * value;
	}

	public static double square(double value){
		return value * value;
	}
}
