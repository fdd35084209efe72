/*
 * Numeric geometry helpers for line segments and axis-aligned boxes given as raw coordinates.
 */
package de.ralvoria.bedwars.util;

import java.awt.geom.Line2D;

public class GeometryUtils {

	public static boolean linesIntersect(double l1p1x, double l1p1y, double l1p1z, double l1p2x, double l1p2y, double l1p2z, double l2p1x, double l2p1y, double l2p1z, double l2p2x, double l2p2y, double l2p2z){
		// Projects both segments onto the xy, zy and xz planes and returns true only when the
		// segments intersect in all three projections.
		if(Line2D.linesIntersect(l1p1x, l1p1y, l1p2x, l1p2y, l2p1x, l2p1y, l2p2x, l2p2y) &&
		   Line2D.linesIntersect(l1p1z, l1p1y, l1p2z, l1p2y, l2p1z, l2p1y, l2p2z, l2p2y) &&
		   Line2D.linesIntersect(l1p1x, l1p1z, l1p2x, l1p2z, l2p1x, l2p1z, l2p2x, l2p2z))
			return true;

		return false;
	}

	public static boolean boxesOverlap(double box1x, double box1y, double box1z, double box1deltaX, double box1deltaY, double box1deltaZ, double box2x, double box2y, double box2z, double box2deltaX, double box2deltaY, double box2deltaZ){
		// Each box is an origin plus a size per axis; comparisons are inclusive, so boxes that
		// only touch overlap, e.g. x 0 with size 1 against x 1.
		if((box1x + box1deltaX >= box2x && box1x <= box2x + box2deltaX) &&
		   (box1y + box1deltaY >= box2y && box1y <= box2y + box2deltaY) &&
		   (box1z + box1deltaZ >= box2z && box1z <= box2z + box2deltaZ))
			return true;

		return false;
	}

	public static double square(double x){
		return x * x;
	}
}
