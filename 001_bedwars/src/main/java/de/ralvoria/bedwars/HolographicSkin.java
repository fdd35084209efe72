/*
 * Builds a multi-line text hologram from a stack of ArmorStandSkin2 children, one per line, each
 * created with this skin as parent so it shares its viewers. When the line count is unchanged,
 * setLines renames the existing stands; otherwise it hides, discards and respawns all of them, and
 * layoutLines stacks them vertically above the location. For player-specific lines, a supplier is
 * asked per viewer, and its result is applied while playerScope narrows getViewers to that one
 * player. Every packet sent by setLines and the children then reaches only that player, and the
 * lock keeps these scoped windows from overlapping.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.world.hologram.skin.HolographicHologramSkin;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public class HolographicSkin extends AbstractHologramSkin<HologramSettings> implements HolographicHologramSkin {

	@Getter
	private boolean centered;
	@Getter
	private boolean shifted;
	@Getter
	private boolean small;

	/**
	 * Kept in the order given, top line first.
	 */
	private volatile Collection<String> lines = Collections.emptyList();
	@Getter
	private volatile PlayerSpecificLinesSupplier playerLinesSupplier;
	/**
	 * Non-null only while a lock-held block renders lines for one player.
	 */
	private volatile List<Player> playerScope = null;
	private final Object lock = new Object();
	@Getter
	private final List<ArmorStandSkin2> armorStands = new ArrayList<>();

	public HolographicSkin(HologramWorld owner, Location location) {
		super(owner, location);
	}

	@Override
	public EntityKind getKind() {
		return EntityKind.HOLOGRAM;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.ARMOR_STAND;
	}

	@Override
	public void applySettings(HologramSettings config) {
		this.centered = config.centered;
		this.shifted = config.shifted;
		this.small = config.small;

		// send holograms
		this.setLines(config.lines);
	}

	@Override
	@Deprecated
	public float getWidth() {
		// The hologram has no size of its own; each of its stands reports its own.
		return 0;
	}

	@Override
	@Deprecated
	public float getHeight() {
		return 0;
	}

	@Override
	public void setLocation(Location location, boolean save) {
		this.location = location;

		if (save)
			this.savingLocation = location;

		// apply location to armorstands
		this.layoutLines();
	}

	@Override
	@Deprecated
	public void setCustomName(@Nullable String name) {
	}

	@Override
	public void sendMetadata(Player p) {
		this.armorStands.forEach((stand) -> stand.sendMetadata(p));
	}

	@Override
	public void updateBukkitMetadata() {
		this.armorStands.forEach(AbstractHologramSkin::updateBukkitMetadata);
	}

	@Override
	public void setLines(Collection<String> lines) {
		this.setLines(lines.stream().toArray(String[]::new));
	}

	@Override
	public void setPlayerSpecificLinesSupplier(@Nullable PlayerSpecificLinesSupplier cb) {
		synchronized (this.lock) {
			this.playerLinesSupplier = cb;
		}
	}

	@Override
	public boolean hasPlayerSpecificLinesSupplier() {
		return this.playerLinesSupplier != null;
	}

	@Override
	public void updatePlayerSpecificLines() {
		if (!this.hasPlayerSpecificLinesSupplier())
			return;

		for (Player p: this.getViewers())
			this.playerLinesSupplier.getLines(p, (lines) -> this.runLater(() -> {
				synchronized (this.lock) {
					this.playerScope = Collections.singletonList(p);
					this.setLines(lines);
					this.playerScope = null;
				}
			}));
	}

	@Override
	public boolean updatePlayerSpecificLines(Player p) {
		Validate.notNull(p, "player");

		// Returns false when there is no supplier or the player is not a viewer; true only means a
		// request was started.
		if (this.hasPlayerSpecificLinesSupplier() && this.getViewers().contains(p)) {
			this.playerLinesSupplier.getLines(p, (lines) -> this.runLater(() -> {
				synchronized (this.lock) {
					this.playerScope = Collections.singletonList(p);
					this.setLines(lines);
					this.playerScope = null;
				}
			}));
			return true;
		} else
			return false;
	}

	@Nullable
	@Override
	public PlayerSpecificLinesSupplier getPlayerSpecificLinesSupplier() {
		return this.playerLinesSupplier;
	}

	private void layoutLines() {
		for (int i = this.armorStands.size()-1; i >= 0; --i) { // going from top to bottom
			final ArmorStandSkin2 armorstand = this.armorStands.get(i);

			final Location loc;

			// With a spacing factor of 1, three normal stands sit at offsets 0, 0.21 and 0.42.
			// Shifted lowers them by one full stand height, 1.975. Small stands drop by the small
			// height, 0.9875, when shifted, and are raised by 1.1805 in both cases.
			if (this.small)
				loc = this.location.clone().add(0, i * 0.210d * Config2.hologram_title_vertical_spacings - (this.shifted ? 0.9875d : 0) + 1.1805d, 0); // reverse order
			else
				loc = this.location.clone().add(0, i * 0.210d * Config2.hologram_title_vertical_spacings - (this.shifted ? 1.975d : 0), 0); // reverse order

			armorstand.teleport(loc);
		}
	}

	@Override
	public void showTo(Player p) {
		// With a supplier, the stands are shown only inside the callback, after the lines have
		// been set for this player; unlike the update methods, this callback applies them directly
		// rather than through runLater.
		if (this.playerLinesSupplier != null)
			this.playerLinesSupplier.getLines(p, (lines) -> {
				Validate.notNull(lines, "lines");

				synchronized (this.lock) {
					this.playerScope = Collections.singletonList(p);

					this.setLines(lines);
					this.armorStands.forEach((stand) -> stand.showToWithLinked(p));

					this.playerScope = null;
				}
			});

		else
			this.armorStands.forEach((stand) -> stand.showToWithLinked(p));
	}

	@Override
	public List<Player> getViewers() {
		if (this.playerScope != null)
			return this.playerScope;
		else
			return this.owner.getViewers();
	}

	@Override
	public void hideFrom(Player p) {
		this.armorStands.forEach((stand) -> stand.hideFromWithLinked(p));
	}

	@Override
	public void updateFor(Player p, boolean facingOnly) {
		this.armorStands.forEach((stand) -> stand.updateFor(p, facingOnly));
	}

	@Override
	public void refreshMetadata() {
		for (ArmorStandSkin2 stand: this.armorStands)
			stand.refreshMetadata();
	}

	@Override
	public Collection<String> getLines() {
		return Collections.unmodifiableCollection(this.lines);
	}

	@Override
	public void setLines(String... lines) {
		// Null clears the hologram: each stand is hidden from the current viewers and dropped.
		if (lines == null) {
			this.lines = Collections.emptyList();

			for (ArmorStandSkin2 stand : this.armorStands) {
				for (Player p : this.getViewers())
					stand.hideFromWithLinked(p);
			}

			this.armorStands.clear();
			return;
		}

		int maxNameLength = 0;

		// Only centered holograms need the longest length; otherwise it stays 0 and displayedLine
		// adds no padding.
		if (this.centered) {
			for (String line: lines) {
				if (line.length() > maxNameLength)
					maxNameLength = line.length();
			}
		}

		// op1: update text only
		if (this.armorStands.size() == lines.length) {
			this.lines = Arrays.asList(lines);

			for (int i = 0; i < this.armorStands.size(); ++i) {
				final ArmorStandSkin2 stand = this.armorStands.get(i);
				// Stand i gets the line counted from the end; with three lines, stand 0 gets
				// lines[2], the bottom line.
				stand.setCustomName(this.displayedLine(lines[lines.length-i-1], maxNameLength));
			}
			this.updateBukkitMetadata();
		}

		// op2: respawn all lines
		else {
			// hide old lines
			for (ArmorStandSkin2 stand: this.armorStands) {
				// Uses the current viewers, which during a per-player update is only the scoped
				// player.
				this.getViewers().forEach(stand::hideFromWithLinked);
			}

			this.armorStands.clear();
			this.lines = Arrays.asList(lines);

			for (int i = lines.length-1; i >= 0; --i) { // going from bottom to top
				final String line = this.displayedLine(lines[i], maxNameLength);

				final ArmorStandSkin settings = new ArmorStandSkin();
				settings.name = line;
				settings.invisible = true;
				settings.small = settings.marker = this.small; // either both or none true

				final ArmorStandSkin2 stand = new ArmorStandSkin2(this.owner, this.location.clone(), this);
				stand.applySettings(settings);

				armorStands.add(stand);
				// Each new stand is shown at once, and layoutLines reruns after every addition,
				// repositioning all stands added so far.
				this.getViewers().stream().forEach(stand::showToWithLinked);
				this.layoutLines();
			}
		}
	}

	@Override
	public void copyFrom(AbstractHologramSkin<?> _other) {
		super.copyFrom(_other);

		if (_other.getKind() != this.getKind())
			return;

		final HolographicSkin other = (HolographicSkin) _other;

		// Only the lines and the supplier are copied; centered, shifted and small keep this skin's
		// values.
		this.setLines(other.lines);
		this.setPlayerSpecificLinesSupplier(other.playerLinesSupplier);
	}

	/** Empty text becomes a single space, and centered text is padded to the longest line. */
	private String displayedLine(String line, int maxNameLength) {
		if (line.isEmpty())
			line = " ";

		if (this.centered) {
			// Pads both sides with l spaces. A longest length of 10 and the line abcd give 3
			// spaces each side, total 10; a longest length of 9 gives 2 each side, total 8,
			// because the odd space is dropped.
			final int l = (maxNameLength - line.length()) / 2;

			for (int a = 0; a < l; ++a)
				line = " " + line + " ";
		}

		return line;
	}
}
