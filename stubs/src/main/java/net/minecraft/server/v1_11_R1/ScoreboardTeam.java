// Stand-in for the Minecraft 1.11.2 server internals (net.minecraft.server.v1_11_R1), compile-only.
package net.minecraft.server.v1_11_R1;

public class ScoreboardTeam extends ScoreboardTeamBase {
	public static String getPlayerDisplayName(ScoreboardTeamBase p0, String p1) { return null; }
}
