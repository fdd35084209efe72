// Stand-in for the Bukkit API (no registry here serves it).
package org.bukkit.event.block;

public enum Action {

    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR, PHYSICAL;
}
