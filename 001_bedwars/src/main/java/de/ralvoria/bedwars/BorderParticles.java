/*
 * Draws a particle outline of a cuboid region for one player, with a config flag choosing between
 * two renderers. EfficientBorder covers each of the six faces near the player with a grid of
 * coloured particles centred on the player's position on that face, and the grid gets smaller,
 * sparser and bluer as the face gets farther away. AlternativeBorder instead plays two clouds of
 * witch-magic particles per face at the player's projection onto that face, sized by distance and
 * clamped near the box. Both renderers skip faces beyond their distance limit and play their
 * particles for the given player.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.VarParticle;
import de.ralvoria.bedwars.tools.location.XYZ;

import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class BorderParticles{

    public static void drawBorder(Player p, XYZ min, XYZ max){
        // When the flag is true the box renderer runs, otherwise the grid outline.
        if(Config2.border_efficent_alternative)
            AlternativeBorder.drawBox(p, min, max);
        else
            EfficientBorder.drawOutline(p, min, max);
    }

    static class EfficientBorder{

        private EfficientBorder(){ }

        private static final double jitter = 0.4;
        /**
         * Distances are in blocks: faces farther than maxDistance are skipped, fadeDistance scales
         * both grid size and colour, and grid steps range from minStep near the centre up to 1.8
         * at the rim.
         */
        private static final float spreadRadius = 20F, minStep = 0.7F, stepFactor = 2.5F, maxDistance = 33F, fadeDistance = 40F;

        public static void drawOutline(Player p, XYZ min, XYZ max){
            // Block coordinates cover [n, n+1), so adding one puts the max faces on the far side
            // of the max block, while min is used as is.
            final XYZ maxCorner = max.clone().add(1, 1, 1); // transform coords into the correct particle coords
            // Each axis gets an offset in [-0.4, 0.4), so the grid lands slightly differently on
            // each call.
            Location playerLoc = p.getLocation().add(ThreadLocalRandom.current().nextDouble() * jitter * 2 - jitter, ThreadLocalRandom.current().nextDouble() * jitter * 2 - jitter, ThreadLocalRandom.current().nextDouble() * jitter * 2 - jitter); // add some jitter
            double distanceX, distanceY, distanceZ;
            // One mutable Location is reused by every playAt call, and only its coordinates
            // change, so it keeps the player's world.
            Location loc = playerLoc.clone();

            // Min X
            distanceX = Math.abs(playerLoc.getX() - min.getX());

            // Each face passes its distance along its normal axis, the player's position on the
            // two in-plane axes and their bounds, and the lambda puts the face's fixed coordinate
            // back in its slot.
            plotPlane(distanceX, playerLoc.getY(), playerLoc.getZ(),
                min.getY(), maxCorner.getY(),
                min.getZ(), maxCorner.getZ(),
                (a, b, part) -> playAt(loc, min.getX(), a, b, p, part));

            // Max X
            distanceX = Math.abs(playerLoc.getX() - maxCorner.getX());

            plotPlane(distanceX, playerLoc.getY(), playerLoc.getZ(),
                min.getY(), maxCorner.getY(),
                min.getZ(), maxCorner.getZ(),
                (a, b, part) -> playAt(loc, maxCorner.getX(), a, b, p, part));

            // Min Y
            distanceY = Math.abs(playerLoc.getY() - min.getY());

            plotPlane(distanceY, playerLoc.getX(), playerLoc.getZ(),
                min.getX(), maxCorner.getX(),
                min.getZ(), maxCorner.getZ(),
                (a, b, part) -> playAt(loc, a, min.getY(), b, p, part));

            // Max Y
            distanceY = Math.abs(playerLoc.getY() - maxCorner.getY());

            plotPlane(distanceY, playerLoc.getX(), playerLoc.getZ(),
                min.getX(), maxCorner.getX(),
                min.getZ(), maxCorner.getZ(),
                (a, b, part) -> playAt(loc, a, maxCorner.getY(), b, p, part));

            // Min Z
            distanceZ = Math.abs(playerLoc.getZ() - min.getZ());

            plotPlane(distanceZ, playerLoc.getX(), playerLoc.getY(),
                min.getX(), maxCorner.getX(),
                min.getY(), maxCorner.getY(),
                (a, b, part) -> playAt(loc, a, b, min.getZ(), p, part));

            // Max Z
            distanceZ = Math.abs(playerLoc.getZ() - maxCorner.getZ());

            plotPlane(distanceZ, playerLoc.getX(), playerLoc.getY(),
                min.getX(), maxCorner.getX(),
                min.getY(), maxCorner.getY(),
                (a, b, part) -> playAt(loc, a, b, maxCorner.getZ(), p, part));
        }

        /**
         * playerA and playerB are the player's positions on the plane's first and second
         * axes. minA/maxA and minB/maxB bound those same two axes.
         */
        private static void plotPlane(double distance, double playerA, double playerB,
                                      double minA, double maxA,
                                      double minB, double maxB,
                                      ParticlePlotter plotter){

            if(distance > maxDistance)
                return;

            // size runs from 20 at distance 0 down to 3.5 at the 33-block cutoff; for example, 10
            // blocks away gives (1 - 10/40) * 20 = 15, a grid from -15 to +15 around the player.
            float maxStep = 1.8F;
            // The plotted area shrinks the farther away the player is
            float size = (float) (1 - (distance / fadeDistance)) * spreadRadius;
            // first flips before each plotted point, so particleB is used first and the two
            // particles alternate across the whole grid rather than per row.
            boolean first = true;
            VarParticle particleA = createParticle(distance, true);
            VarParticle particleB = createParticle(distance, false);

            // The step grows with distance from the grid centre: at offset 0 it is max(0.7, 0) =
            // 0.7, and at the rim |ba/size| = 1 gives 1.8, so points are densest in front of the
            // player.
            for(double ba = -size; ba <= size; ba += Math.max(minStep, Math.abs(ba / size) * maxStep)){
                for(double bb = -size; bb <= size; bb += Math.max(minStep, Math.abs(bb / size) * maxStep)){
                    double a = playerA + ba;
                    double b = playerB + bb;

                    // Only grid points inside the face's bounds are plotted, and skipped points
                    // don't advance the alternation.
                    if(a >= minA && a <= maxA && b >= minB && b <= maxB)
                        plotter.accept(
                            ba + playerA,
                            bb + playerB,
                            (first = !first) ? particleA : particleB);
                }
            }
        }

        /**
         * factor is capped at 1, and red falls while blue rises with distance; for example, 20
         * blocks gives factor 0.5 and RGB (127, 100, 127). The flag picks a dyed mob spell or the
         * other dyed particle.
         */
        private static VarParticle createParticle(double distance, boolean a){
            final float factor = Math.min(1, (float) distance / fadeDistance);
            // shifts from red to blue the farther away the border is
            final Color color = Color.fromRGB((int) ((1 - factor) * 255), 100, (int) (factor * 255));

            return a ? VarParticle.newDyedMobSpell(color) : VarParticle.newDyedParticle(color);
        }

        /**
         * Moves the shared Location onto the point, then plays the particle for p.
         */
        private static void playAt(Location loc, double x, double y, double z, Player p, VarParticle particle){
            loc.setX(x);
            loc.setY(y);
            loc.setZ(z);

            particle.play(loc, p);
        }

        /**
         * Receives the two in-plane coordinates and the particle to use, and each face's lambda
         * maps them back to x, y, z.
         */
        interface ParticlePlotter{

            void accept(double a, double b, VarParticle part);
        }
    }

    static class AlternativeBorder{

        private AlternativeBorder(){ }

        /**
         * size shrinks linearly from baseRange at distance 0 to minSize at maxDistance, and
         * sizeMargin lets the cloud centre sit that far outside the shrunk box.
         */
        private static final float
                baseRange = 20F,
                minSize = 7F,
                maxDistance = 40F,
                sizeMargin = 2F;

        /**
         * gw and ngw are shared static instances whose offset and count are set before every play,
         * so each call overwrites the previous settings.
         */
        private final static VarParticle gw = VarParticle.newInstanceByName("WITCH_MAGIC");

        private final static float psize = 1F;
        private final static VarParticle ngw = VarParticle.newInstanceByName("WITCH_MAGIC");

        private final static float nsize = 3F;

        /**
         * For each face the point is the player's position with the face's coordinate swapped in,
         * and the zero factor marks that face's normal axis. max is used as is, without the +1 the
         * grid renderer adds.
         */
        public static void drawBox(final Player p, final XYZ min, final XYZ max){
            final Location loc = p.getLocation();
            drawPoint(p, loc, min, max, min.getX(), loc.getY(), loc.getZ(), 0F, 1, 1);
            drawPoint(p, loc, min, max, max.getX(), loc.getY(), loc.getZ(), 0F, 1, 1);
            drawPoint(p, loc, min, max, loc.getX(), min.getY(), loc.getZ(), 1, 0F, 1);
            drawPoint(p, loc, min, max, loc.getX(), max.getY(), loc.getZ(), 1, 0F, 1);
            drawPoint(p, loc, min, max, loc.getX(), loc.getY(), min.getZ(), 1, 1, 0F);
            drawPoint(p, loc, min, max, loc.getX(), loc.getY(), max.getZ(), 1, 1, 0F);

        }

        private static void drawPoint(final Player p, final Location loc, final XYZ min, final XYZ max,
                                      final double x, final double y, final double z,
                                      final float fx, final float fy, final float fz){

            double distance = 0;
            // Distance is measured only along the axis whose factor is 0, that is, from the player
            // to the face plane.
            if(fx == 0)
                distance = Math.abs(loc.getX() - x);
            else if(fy == 0)
                distance = Math.abs(loc.getY() - y);
            else if(fz == 0)
                distance = Math.abs(loc.getZ() - z);

            final Location l = new Location(loc.getWorld(), x, y, z);

            if(distance > maxDistance)
                return;

            // For example, distance 0 gives 20, distance 20 gives 13.5 and distance 40 gives 7.
            float size = (float) (1D - (distance / maxDistance)) * (baseRange - minSize) + minSize;

            float xrange = (float) Math.abs(max.getX() - min.getX()),
                    yrange = (float) Math.abs(max.getY() - min.getY()),
                    zrange = (float) Math.abs(max.getZ() - min.getZ());


            // Each half-spread is half the box extent capped at size, and it is 0 on the normal
            // axis; for example, a face 30 wide seen from 20 blocks gives min(15, 13.5) = 13.5.
            float xrs = Math.min(xrange / 2, size) * fx,
                    yrs = Math.min(yrange / 2, size) * fy,
                    zrs = Math.min(zrange / 2, size) * fz;

            // Counts scale with the summed half-spreads: two in-plane half-spreads of 13.5 give 27
            // for gw and 81 for ngw.
            int c1 = (int) ((xrs + yrs + zrs) * psize);
            int c2 = (int) ((xrs + yrs + zrs) * nsize);

            // The centre is clamped to the box shrunk by the half-spread and widened by
            // sizeMargin, which keeps the cloud on the face even when the player stands beyond the
            // box's side.
            l.setX(clamp(x, min.getX() + xrs - sizeMargin, max.getX() - xrs + sizeMargin));
            l.setY(clamp(y, min.getY() + yrs - sizeMargin, max.getY() - yrs + sizeMargin));
            l.setZ(clamp(z, min.getZ() + zrs - sizeMargin, max.getZ() - zrs + sizeMargin));

            // Each axis's offset is a quarter of its half-spread.
            gw.setOffset(xrs / 4F, yrs / 4F, zrs / 4F);
            gw.setCount(c1);
            gw.play(l, p);

            ngw.setOffset(xrs / 4F, yrs / 4F, zrs / 4F);
            ngw.setCount(c2);
            ngw.play(l, p);
        }

        /**
         * When min exceeds max, a value lying between them returns their midpoint; otherwise the
         * usual clamp applies, with min checked first.
         */
        public static double clamp(double val, double min, double max){
            if(val < min && val > max)
                return (max - min) / 2D + min;
            else if(val < min)
                return min;
            else if(val > max)
                return max;
            return val;
        }
    }
}
