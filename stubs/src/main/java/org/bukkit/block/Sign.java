// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.block;

public interface Sign extends TileState {

    String[] getLines();

    String getLine(int index);

    void setLine(int index, String line);

    boolean isEditable();

    void setEditable(boolean editable);

    boolean isWaxed();

    void setWaxed(boolean waxed);
}
