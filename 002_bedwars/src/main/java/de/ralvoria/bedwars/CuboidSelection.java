/*
 * Player selection that keeps its two corners in memory and computes the minimum and maximum
 * corners lazily. Each setter marks the bounds dirty, and a getter recomputes them only when
 * needed. The same two Location objects are reused, so callers of getMin and getMax see them
 * change after later recomputations.
 */
package de.ralvoria.bedwars;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class CuboidSelection extends AbstractSelection {

	private Location startPoint, endPoint, minPoint, maxPoint;
	/**
	 * True when the corners have changed since the last computation of minPoint and maxPoint.
	 */
	private boolean dirty = true;

	public CuboidSelection(Player player) {
		super(player);
	}

	@Override
	public void setPos1(Location loc) {
		startPoint = loc;
		dirty = true;
	}

	@Override
	public void setPos2(Location loc) {
		endPoint = loc;
		dirty = true;
	}

	@Override
	public Location getMin() {
		updateBounds();
		return minPoint;
	}

	@Override
	public Location getMax() {
		updateBounds();
		return maxPoint;
	}

	private void updateBounds() {
		if(startPoint == null || endPoint == null) {
			minPoint = null;
			maxPoint = null;
			return;
		}

		// If either corner is in a world other than the player's, both results are null and the
		// flag stays dirty, so the bounds are recomputed once the worlds match again.
		if(startPoint.getWorld() != player.getWorld() || endPoint.getWorld() != player.getWorld()) {
			minPoint = null;
			maxPoint = null;
			dirty = true;
			return;
		}

		if(dirty) {
			dirty = false;

			// Each axis is sorted separately. For example, corners (5, 70, -3) and (1, 64, 8) give
			// min (1, 64, -3) and max (5, 70, 8).
			final double minX = Math.min(startPoint.getX(), endPoint.getX());
			final double minY = Math.min(startPoint.getY(), endPoint.getY());
			final double minZ = Math.min(startPoint.getZ(), endPoint.getZ());
			final double maxX = Math.max(startPoint.getX(), endPoint.getX());
			final double maxY = Math.max(startPoint.getY(), endPoint.getY());
			final double maxZ = Math.max(startPoint.getZ(), endPoint.getZ());

			if(minPoint == null) {
				minPoint = new Location(player.getWorld(), minX, minY, minZ);
				maxPoint = new Location(player.getWorld(), maxX, maxY, maxZ);
			} else {
				// zero resets x, y and z in place, so the existing objects take on the new
				// coordinates.
				minPoint.zero().add(minX, minY, minZ);
				maxPoint.zero().add(maxX, maxY, maxZ);
			}
		}
	}
}
