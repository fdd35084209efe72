/*
 * Text-lines hologram skin settings with chainable setters; visible and interactive start true,
 * all other flags false.
 */
package de.ralvoria.bedwars;

import java.util.List;

public class LinesData extends SkinData {

	public String[] lines;
	public boolean shadowed;
	public boolean visible = true;
	public boolean interactive = true;
	public boolean centered, small, bottomAligned;

	public LinesData setLines(String... lines) {
		this.lines = lines;
		return this;
	}

	public LinesData setLines(List<String> lines) {
		// Copies the list into a new array, so later changes to the list do not affect the lines.
		this.lines = lines.stream().toArray(String[]::new);
		return this;
	}

	public LinesData setCentered(boolean centered) {
		this.centered = centered;
		return this;
	}

	public LinesData setShadowed(boolean shadowed) {
		this.shadowed = shadowed;
		return this;
	}

	public LinesData setVisible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public LinesData setInteractive(boolean interactive) {
		this.interactive = interactive;
		return this;
	}
}
