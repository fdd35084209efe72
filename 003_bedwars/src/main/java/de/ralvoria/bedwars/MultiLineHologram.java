/*
 * Displays several text lines as a stack of armor-stand entities, one per line, each wrapped in a
 * HologramWrapper and kept in a list. setLines builds or renames these entities, and
 * updateLocations places them vertically above the hologram's location. Showing, hiding, spawn
 * updates and metadata are forwarded to every line entity. Width, height, custom name and raw data
 * are not supported for the stack as a whole.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.holographic.HologramEntity;
import de.ralvoria.bedwars.holographic.HologramManager;
import de.ralvoria.bedwars.holographic.HologramWrapper;
import de.ralvoria.bedwars.holographic.Living;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.versions.Version;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class MultiLineHologram extends HologramEntity<HologramData> {
	
	// settings
	private boolean centered, offsetDown, small;
	private String[] lines;
	
	// entities
	private List<HologramWrapper<? extends Living>> entities = new ArrayList<>();
	
	public MultiLineHologram(HologramManager manager, Location location) {
		super(manager, location);
	}

	@Override
	public EntityKind getType(){
		return EntityKind.HOLOGRAM;
	}
	
	@Override
	public void load(HologramData data) {
		centered = data.centered;
		offsetDown = data.offsetDown;
		small = data.small;
		
		setLines(data.lines);
	}
	
	@Override
	@Deprecated
	public float getWidth(){
		return 0f;
	}
	
	@Override
	@Deprecated
	public float getHeight() {
		return 0f;
	}
	
	@Override
	public void teleport(Location loc){
		setLocation(loc);
	}
	
	@Override
	protected void setLocation(Location loc){
		location = loc;
		updateLocations();
	}
	
	@Override
	@Deprecated
	public void setCustomName(final @Nullable String name){
		// not supported
	}
	
	@Override
	@Deprecated
	protected void applyData(int i, Object data) throws Exception {
		// not supported
	}
	
	@Override
	public void sendMetadata(final Player p){
		for(HologramWrapper<?> wrapper : entities)
			wrapper.getEntity()
				.sendMetadata(p);
	}
	
	@Override
	public void sendMetadataToAll() {
		for(Player p : getSeeingPlayers())
			sendMetadata(p);
	}
	
	/**
	 * Sets the lines of this hologram
	 */
	public void setLines(final List<String> lines){
		// Copies the list into an array and takes the same path as the array overload.
		setLines(lines.stream().toArray(i -> new String[i]));
	}
	
	/**
	 * Sets the lines of this hologram
	 */
	public void setLines(final String... lines){
		// A null array hides every line entity from current seers and empties both the text and
		// the entity list.
		if(lines == null){
			this.lines = new String[0];

			for(HologramWrapper<?> wrapper : entities)
				for(Player p : getSeeingPlayers())
					wrapper.getEntity()
						.hideFrom(p);
			entities.clear();
			return;
		}
		
		int maxWidth = 0;

		// Padding needs the longest line's length, so lengths are measured only when centered.
		if(centered){
			for(final String line : lines){
				if(line.length() > maxWidth)
					maxWidth = line.length();
			}
		}

		// When the line count is unchanged, the existing entities are renamed in place and only
		// metadata is resent, so viewers see no destroy and respawn. Entity i receives line
		// length-i-1 because the list is stored bottom line first.
		if(entities.size() == lines.length){
			for(int i = 0; i < entities.size(); i++)
				((HologramEntity<?>) entities.get(i).getEntity())
						.setCustomName(formatLine(lines[lines.length - i - 1], maxWidth));
			
			sendMetadataToAll();
			return;
		}
		
		// clear
		for(HologramWrapper<?> wrapper : entities){
			for(Player p : getSeeingPlayers())
				wrapper.getEntity()
						.hideFrom(p);
		}
		
		entities.clear();
		
		// create
		this.lines = lines;

		// Walks from the last line to the first, so index 0 of entities holds the bottom line.
		// Each entity starts at a copy of the base location, gets this hologram's viewers and is
		// shown to current seers; updateLocations then restacks everything created so far.
		for(int i = lines.length - 1; i >= 0; i--){
			final String line = formatLine(lines[i], maxWidth);
			
			// Line entities are created only on version 8 and later; on earlier versions no entity
			// is added.
			if (Version.getCurrent().getVersionNumber() >= 8) {
				final ArmorStandData data = new ArmorStandData();
				data.name = line;
				data.visible = true;
				data.small = data.smallFlag = small;
				
				final HologramWrapper wrapper = HologramWrapper.create(ArmorStandLine.class, location.clone(), data);
				((ArmorStandLine) wrapper.getEntity()).setViewers(getViewers());
				entities.add(wrapper);
				
				for(Player p : getSeeingPlayers())
					((ArmorStandLine) wrapper.getEntity())
						.showTo(p);
			}
			updateLocations();
		}
	}
	
	private String formatLine(String line, final int maxWidth){
		// A blank line is replaced by a single space.
		if(line.isEmpty())
			line = " ";

		if(centered){
			// Uses integer division and adds one space on each side per step; maxWidth 10 and
			// "abc" give 3 steps and a 9-character result.
			final int charWidth = (maxWidth - line.length()) / 2;

			for(int xxx = 0; xxx < charWidth; xxx++)
				line = " " + line + " ";
		}

		return line;
	}
	
	private void updateLocations(){
		for(int i = entities.size() - 1; i >= 0; i--){
			final HologramWrapper<?> wrapper = entities.get(i);
			Location newLoc = null;
			
			// Each entity sits 0.21 above the one below it; for three normal lines the offsets are
			// 0, 0.21 and 0.42. offsetDown lowers normal lines by 1.975, one stand height. Small
			// lines are lowered by half that and raised by 1.1805.
			if(small)
				newLoc = location.clone().add(0, i * 0.21 - (offsetDown ? 0.9875 : 0) + 1.1805, 0);
			else
				newLoc = location.clone().add(0, i * 0.21 - (offsetDown ? 1.975 : 0), 0);

			((HologramEntity<?>) wrapper.getEntity()).teleport(newLoc);
		}
	}
	
	@Override
	protected void show(Player p){
		for(HologramWrapper<?> wrapper : entities)
			((HologramEntity<?>) wrapper.getEntity())
				.showTo(p);
	}
	
	@Override
	protected void hide(Player p){
		for(HologramWrapper<?> wrapper : entities)
			((HologramEntity<?>) wrapper.getEntity())
				.hideFrom(p);
	}
	
	@Override
	public void sendSpawn(Player p){
		for(HologramWrapper<?> wrapper : entities)
			((HologramEntity<?>) wrapper.getEntity())
				.sendSpawn(p);
	}
	
	public boolean isCentered(){
		return centered;
	}
	
	public boolean isOffsetDown(){
		return offsetDown;
	}
	
	public boolean isSmall() {
		return small;
	}
	
	public String[] getLines(){
		return lines;
	}
	
	public List<HologramWrapper<? extends Living>> getEntities(){
		return entities;
	}
}
