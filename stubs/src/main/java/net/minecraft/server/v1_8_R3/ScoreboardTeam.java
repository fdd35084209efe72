// Stand-in for the Minecraft 1.8.8 server internals (net.minecraft.server.v1_8_R3), compile-only.
package net.minecraft.server.v1_8_R3;

public class ScoreboardTeam extends ScoreboardTeamBase {
	public static String getPlayerDisplayName(ScoreboardTeamBase p0, String p1) { return null; }
}
