// Stand-in for the Minecraft server internals (net.minecraft, 1.17 and later, Spigot names): a scoreboard.
package net.minecraft.world.scores;

public class Scoreboard {
}
