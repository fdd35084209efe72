/*
 * Renders text lines as a stack of invisible ArmorStandEntitySkin children, placed 0.21 apart
 * above the base location. setLines does most of the work. When the line count matches, it renames
 * the existing stands and rebroadcasts metadata; otherwise it hides and discards them and builds
 * new ones. Show, hide, refresh and metadata calls are passed on to every child. An optional
 * per-player supplier delivers lines for one viewer at a time. Its callback goes through runSync
 * and, under lock, narrows getViewers to that one player while setLines runs, so the change
 * reaches only them.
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

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * Stacks one ArmorStandEntitySkin per line. childrens holds the lines in reverse order, with
 * index 0 being the last line, which is placed lowest.
 */
public class LinesHologramSkin extends HologramHandle<LinesData> implements HolographicHologramSkin {

	// saved settings
	private boolean centered, small, bottomAligned;
	/**
	 * Holds the array last passed to setLines. It is an empty list until the first call.
	 */
	private Collection<String> lines = Collections.emptyList();
	private PlayerSpecificLinesSupplier supplier;

	private List<Player> limitedViewers = null; // used when `supplier` is present
	/**
	 * Guards assigning the supplier and the limitedViewers swap that surrounds the per-player
	 * setLines calls.
	 */
	private final Object lock = new Object();

	// runtime values
	private List<ArmorStandEntitySkin> childrens = new ArrayList<>();

	public LinesHologramSkin(HologramContext owner, Location location){
		super(owner, location);
	}

	@Override
	public SkinVariant getVariant(){
		return SkinVariant.HOLOGRAM;
	}

	@Override
	public EntityType getEntityType(){
		return EntityType.ARMOR_STAND;
	}

	@Override
	public void applyConfig(LinesData data){
		this.centered = data.centered;
		// small only shifts positions in repositionChildren. The children's own small flag follows
		// bottomAligned in setLines.
		this.small = data.small;
		this.bottomAligned = data.bottomAligned;

		setLines(data.lines);
	}

	@Deprecated
	@Override
	public float getWidth(){
		// Width and height are 0, so any base offset that uses getHeight, such as the name-line
		// offset, adds nothing for this skin.
		return 0;
	}

	@Deprecated
	@Override
	public float getHeight(){
		return 0;
	}

	@Override
	protected void setLocation(Location destination, boolean saveLocation){
		this.location = destination.clone();

		if(saveLocation)
			this.savingLocation = destination.clone();

		// update childrens
		repositionChildren();
	}

	@Override
	@Deprecated
	public void setCustomName(@Nullable String customName){ }

	@Override
	public void sendMetadata(Player player){
		this.childrens.forEach(child -> child.sendMetadata(player));
	}

	@Override
	public void broadcastMetadata(){
		for(Player player: getViewers())
			sendMetadata(player);
	}

	@Override
	public void setLines(Collection<String> lines){
		// The collection is turned into an array and goes through the varargs setLines.
		setLines(lines.stream().toArray(String[]::new));
	}

	@Override
	public void setPlayerSpecificLinesSupplier(@Nullable PlayerSpecificLinesSupplier supplier){
		synchronized(this.lock){
			this.supplier = supplier;
		}
	}

	@Override
	public boolean hasPlayerSpecificLinesSupplier(){
		return this.supplier != null;
	}

	@Override
	public void updatePlayerSpecificLines(){
		if(!hasPlayerSpecificLinesSupplier())
			return;

		for(Player player: getViewers()){
			// The supplier hands lines back through the callback. The update itself is passed to
			// the owner's runSync.
			this.supplier.getLines(player, lines -> {
				runSync(() -> {
					synchronized(this.lock){
						// A singleton viewer list makes setLines hide, show and send metadata only
						// to this player. It is reset to null right after.
						this.limitedViewers = Collections.singletonList(player);
						setLines(lines);
						this.limitedViewers = null;
					}
				});
			});
		}
	}

	@Override
	public boolean updatePlayerSpecificLines(Player player){
		Validate.notNull(player, "player");

		// Returns false without asking the supplier when there is no supplier or the player is not
		// a viewer. True only means the lines were requested.
		if(!hasPlayerSpecificLinesSupplier() || !getViewers().contains(player))
			return false;

		this.supplier.getLines(player, lines -> {
			runSync(() -> {
				synchronized(this.lock){
					this.limitedViewers = Collections.singletonList(player);
					setLines(lines);
					this.limitedViewers = null;
				}
			});
		});

		return true;
	}

	@Override
	@Nullable
	public PlayerSpecificLinesSupplier getPlayerSpecificLinesSupplier(){
		return this.supplier;
	}

	private void repositionChildren(){
		// Index i counts up from the lowest line, with 0.21 between lines. Example: not
		// bottomAligned and not small puts child 2 at base + 0.42. bottomAligned and small gives
		// i·0.21 − 0.9875 + 1.1805, which is i·0.21 + 0.193.
		for(int i = this.childrens.size() - 1; i >= 0; i--){
			final ArmorStandEntitySkin child = this.childrens.get(i);
			org.bukkit.Location loc = null;

			if(this.bottomAligned)
				loc = this.location.clone().add(0, i * .21 - (this.small ? .9875 : 0) + 1.1805, 0);
			else
				loc = this.location.clone().add(0, i * .21 - (this.small ? 1.975 : 0), 0);

			// Each child's teleport saves the location and sends the refresh packets to that
			// child's viewers.
			child.teleport(loc);
		}
	}

	@Override
	protected void showTo(Player player){
		if(this.supplier != null){
			// With a supplier, the player's own lines are fetched first and the children are shown
			// only after setLines, so the first text they see is their own. The supplier must not
			// pass null.
			this.supplier.getLines(player, _lines -> {
				Validate.notNull(_lines, "lines");
				runSync(() -> {
					synchronized(this.lock){
						this.limitedViewers = Collections.singletonList(player);
						setLines(_lines);
						this.childrens.forEach(h -> h.show(player));
						this.limitedViewers = null;
					}
				});
			});
		}else
			this.childrens.forEach(h -> h.show(player));
	}

	@Override
	protected List<Player> getViewers(){
		// limitedViewers is non-null only while a per-player update holds the lock.
		if(this.limitedViewers != null)
			return this.limitedViewers;
		else
			return this.owner.getViewers();
	}

	@Override
	protected void hideFrom(Player player){
		this.childrens.forEach(h -> h.hide(player));
	}

	@Override
	public void refreshFor(Player player, boolean fastTeleport){
		this.childrens.forEach(h -> h.refreshFor(player, fastTeleport));
	}

	@Override
	protected void refreshPackets() throws Exception {
		for(ArmorStandEntitySkin skin: this.childrens)
			skin.refreshPackets();
	}

	@Override
	public Collection<String> getLines(){
		return Collections.unmodifiableCollection(this.lines);
	}

	@Override
	public void setLines(String... lines){
		// Null clears the text, hides every child from the current viewers and drops the children.
		if(lines == null){
			this.lines = Collections.emptyList();

			for(ArmorStandEntitySkin skin: this.childrens){
				for(Player player: getViewers())
					skin.hide(player);
			}
			this.childrens.clear();

			return;
		}

		// find widest line
		int widest = 0;

		// widest is measured only when centering is on. Otherwise it stays 0 and displayedLine
		// adds no padding.
		if(this.centered){
			for(String line: lines){
				if(line.length() > widest)
					widest = line.length();
			}
		}

		// only update existing ones
		if(this.childrens.size() == lines.length){
			this.lines = Arrays.asList(lines);

			for(int i = 0; i < this.childrens.size(); i++){
				final ArmorStandEntitySkin skin = this.childrens.get(i);
				skin.setCustomName(displayedLine(lines[lines.length - i - 1], widest));
			}

			// send metadata
			broadcastMetadata();
			return;
		}

		// hide existing ones
		for(ArmorStandEntitySkin skin: this.childrens)
			getViewers().forEach(skin::hide);
		this.childrens.clear();

		this.lines = Arrays.asList(lines);

		// send packets
		for(int i = lines.length - 1; i >= 0; i--){
			final String text = displayedLine(lines[i], widest);

			// create skin
			final ArmorStandData data = new ArmorStandData();
			data.name = text;
			data.invisible = true;
			// With bottomAligned, every child is a small marker stand.
			data.small = data.marker = this.bottomAligned;

			final ArmorStandEntitySkin skin = new ArmorStandEntitySkin(this.owner, this.location.clone());
			skin.applyConfig(data);
			this.childrens.add(skin);

			// show to players
			getViewers().forEach(skin::show);

			// set position
			repositionChildren();
		}
	}

	@Override
	public void copyFrom(HologramHandle<?> skin){
		super.copyFrom(skin);

		if(skin.getVariant() != getVariant())
			return;

		final LinesHologramSkin specific = (LinesHologramSkin) skin;

		// The copied lines are laid out with this skin's own centered and bottomAligned settings.
		setLines(specific.lines);
		setPlayerSpecificLinesSupplier(specific.supplier);
	}

	// =========================
	//
	// Getter and Setter
	//
	// =========================

	public boolean isCentered(){
		return this.centered;
	}

	public boolean isSmall(){
		return this.small;
	}

	public boolean isBottomAligned(){
		return this.bottomAligned;
	}

	public PlayerSpecificLinesSupplier getSpecificSupplier(){
		return this.supplier;
	}

	public List<ArmorStandEntitySkin> getChildrens(){
		return this.childrens;
	}

	// an empty line becomes one space, a centered one is padded to the widest line
	private String displayedLine(String text, int widest){
		if(text.isEmpty())
			text = " ";

		if(this.centered){
			// Half the width difference is added as one space on each side per step. Example:
			// widest 10 and "abcd" gives 3 steps and 10 characters. Widest 9 gives 5 / 2 = 2 steps
			// and 8 characters.
			final int addChars = (widest - text.length()) / 2;
			for(int j = 0; j < addChars; j++)
				text = " " + text + " ";
		}

		return text;
	}
}
