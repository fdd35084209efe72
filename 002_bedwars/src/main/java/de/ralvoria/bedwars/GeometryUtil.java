/*
 * Static helpers for axis-aligned overlap tests and Euclidean distances on plain double
 * coordinates.
 */
package de.ralvoria.bedwars;

import java.awt.geom.Line2D;

public class GeometryUtil {

    public static boolean quadsIntersect(
            double ax, double ay, double az,
            double bx, double by, double bz,
            double cx, double cy, double cz,
            double dx, double dy, double dz
    ) {
        // True only if segments AB and CD cross in all three axis projections, XY, ZY and XZ in
        // that order; a miss in any one projection makes the whole test fail.
        return Line2D.linesIntersect(ax, ay, bx, by, cx, cy, dx, dy) &&
                Line2D.linesIntersect(az, ay, bz, by, cz, cy, dz, dy) &&
                Line2D.linesIntersect(ax, az, bx, bz, cx, cz, dx, dz);
    }

    public static boolean boxesIntersect(
            double l_x, double l_y, double l_z,
            double l_width, double l_height, double l_depth,
            double r_x, double r_y, double r_z,
            double r_width, double r_height, double r_depth
    ) {
        // Each axis is tested inclusively, so boxes that only touch count as intersecting: l_x=0,
        // l_width=1 and r_x=1 pass the x test because 0+1 >= 1.
        return l_x + l_width >= r_x && l_x <= r_x + r_width &&
                l_y + l_height >= r_y && l_y <= r_y + r_height &&
                l_z + l_depth >= r_z && l_z <= r_z + r_depth;
    }

    public static boolean isPointInRect(
            final double x, final double y, final double maxX, final double maxY,
            final double pointX, final double pointY
    ) {
        // The rectangle is given by its min and max corners, not by width and height, and both
        // edges are inclusive.
        return pointX >= x && pointX <= maxX &&
                pointY >= y && pointY <= maxY;
    }

    public static double square(double a) {
        return a * a;
    }

    public static double absDiff(double a, double b) {
        return a > b ? a - b : b - a;
    }

    public static double distance2D(final double ax, final double ay, final double bx, final double by) {
        return Math.sqrt(square(ax - bx) + square(ay - by));
    }

    public static double distance3D(final double ax, final double ay, final double az, final double bx, final double by, final double bz) {
        return Math.sqrt(square(ax - bx) + square(ay - by) + square(az - bz));
    }
}
