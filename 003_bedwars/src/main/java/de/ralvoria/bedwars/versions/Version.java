/*
 * Lists the supported server versions as enum constants, each with a version number, a revision
 * and an adapter class, and detects which one is running. init tries Bukkit.getBukkitVersion()
 * first and then Bukkit.getVersion(). parseServerVersion checks the CraftBukkit package name
 * against the version string and stores the result in the static current field, which getCurrent
 * returns and which stays null until a parse succeeds. If both strings fail, init logs them and
 * disables the plugin.
 */
package de.ralvoria.bedwars.versions;

import de.ralvoria.bedwars.Logger;
import de.ralvoria.bedwars.MBedwars;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public enum Version {

	// order by version and then by revision ID
	R1_7(7, 1, Version17Adapter.class),
	R2_7(7, 2, LegacyVersionAdapter.class),
	R3_7(7, 3, CraftVersionAdapter.class),
	R4_7(7, 4, Version17Adapter2.class),
	R1_8(8, 1, Nms1_8R1Adapter.class),
	R2_8(8, 2, Nms1_8R2Adapter.class),
	R3_8(8, 3, Version18R3Adapter.class),
	R1_9(9, 1, Nms1_9R1Adapter.class),
	R2_9(9, 2, NmsAdapter2.class),
	R1_10(10, 1, VersionAdapter_1_10_R1.class),
	R1_11(11, 1, Nms1_11R1Adapter.class),
	R1_12(12, 1, Nms1_12R1Adapter.class),
	R1_13(13, 1, Adapter1_13R1.class),
	R2_13(13, 2, PaperCompatAdapter.class),
	R1_14(14, 1, NmsVersionAdapter.class),
	R1_15(15, 1, VersionAdapter1_15.class),
	R1_16(16, 1, Nms1_16R1VersionAdapter.class),
	R2_16(16, 2, NmsVersionAdapter1_16R2.class),
	R3_16(16, 3, NmsVersionAdapter3.class),
	;
	
	private static ServerVersionInfo current = null;
	
	private final int version;
	private final int revision;
	private Class<? extends NmsAdapter3> handlerClass;
	
	private Version(int version, int revision, Class<? extends NmsAdapter3> handlerClass) {
		this.version = version;
		this.revision = revision;
		this.handlerClass = handlerClass;
	}
	
	public static boolean init() {
		ServerVersionInfo info = null;
		
		try {
			try {
				// A null result or any exception falls through to the second string, and only if
				// that also fails does the outer catch run.
				info = parseServerVersion(Bukkit.getBukkitVersion());
				
				if(info == null)
					throw new IllegalStateException();
				
			} catch(Exception e) {
				info = parseServerVersion(Bukkit.getVersion());
				
				if(info == null)
					throw new IllegalStateException(e);
			}
			
			return true;
			
		} catch(Exception e) {
			e.printStackTrace();
			Logger.log("IMPORTANT: We weren't able to fetch your plugin version from the strings: \"" + Bukkit.getBukkitVersion() + "\" and \"" + Bukkit.getVersion() + "\"");
			Logger.warn("We only support unmodified variants of Spigot and PaperSpigot or your version of spigot isn't supported.");
			Logger.warn("Please replace your server file with a supported build to fix the error");
			Logger.log("Stopping the plugin...");
			
			Bukkit.getPluginManager().disablePlugin(MBedwars.plugin);
			
			return false;
		}
	}
	
	private static ServerVersionInfo parseServerVersion(String version) throws Exception {
		final String packageVersion = Bukkit.getServer().getClass().getPackage().getName();
		final String[] packageSplit = packageVersion.substring(packageVersion.lastIndexOf(".") + 1, packageVersion.length()).split("_");
		// The constant name is built with the revision first: package v1_8_R3 splits into v1, 8
		// and R3 and gives R3_8. An unknown name yields null, and reading its version below then
		// throws NullPointerException.
		final Version serverVersion = fromName(packageSplit[2] + "_" + packageSplit[1]);
		int build = 0;
		
		version = ChatColor.stripColor(version);
		
		// the version may follow an "MC:" marker
		if(version.indexOf("MC:") != -1 && version.split("-")[0].split("\\.").length == 1)
			version = version.substring(version.indexOf("MC:") + 3).replace(" ", "").replace(")", "");
		
		// Example: a getVersion string like git-Spigot-x-y (MC: 1.8.8) has no dot before its first
		// dash, so the MC: branch reduces it to 1.8.8. Splitting gives 1, 8 and 8, so verNumber is
		// 8 and build is 8; a version with only two parts keeps build 0.
		final String[] split = version.split("-")[0].split("\\.");
		
		if(split.length == 1)
			throw new IllegalStateException("Unable to parse version number (1)");
		
		// first number ignored
		final int verNumber = Integer.valueOf(split[1]);
		
		if(split.length >= 3)
			build = Integer.valueOf(split[2]);
		
		// check if this actually the right version
		if(serverVersion.version != verNumber)
			throw new IllegalStateException("Parsed version number is different than expected (2)");
		
		// check if the server has PaperSpigot api
		boolean hasPaper = false;
		
		// Paper is detected only by whether PaperConfig can be loaded; the class is never used.
		try{
			Class.forName("com.destroystokyo.paper.PaperConfig");
			
			hasPaper = true;
		} catch(ClassNotFoundException e){}
		
		// return server info
		current = new ServerVersionInfo(serverVersion, Bukkit.getVersion().split("-")[0], build);
		
		// current always takes Bukkit.getVersion() up to its first dash, whichever string was
		// parsed, and gains Paper support only when PaperConfig was found.
		if(hasPaper)
			current.initPaperSupport();
		
		return current;
	}
	
	@Nullable
	public static Version fromName(String name) {
		// Exact, case-sensitive match on the constant name; returns null when none matches.
		for(Version version: Version.values()){
			if(version.name().equals(name))
				return version;
		}
		
		return null;
	}
	
	// null for numbers without a matching version
	@Nullable
	public static Version fromBuildNumber(int number) {
		// Thresholds are checked from highest down, so a number lands in the first range whose
		// lower bound it reaches, and gaps between ranges return null. Example: 340 fails every
		// check down to 335 and gives R1_12, 47 gives R3_8, and 100 gives null at the 48 check.
		if(number >= 579)
			return null;
		
		else if(number >= 573)
			return R1_15;
		
		else if(number >= 498)
			return null;
		
		else if(number >= 477)
			return R1_14;
		
		else if(number >= 405)
			return null;
		
		else if(number >= 401)
			return R2_13;
		
		else if(number >= 393)
			return R1_13;
		
		else if(number >= 341)
			return null;
		
		else if(number >= 335)
			return R1_12;
		
		else if(number >= 317)
			return null;
		
		else if(number >= 315)
			return R1_11;
		
		else if(number >= 301)
			return null;
		
		else if(number >= 210)
			return R1_10;
		
		else if(number >= 111)
			return null;
		
		else if(number >= 110)
			return R2_9;
		
		else if(number >= 107)
			return R1_9;
		
		else if(number >= 48)
			return null;
		
		else if(number == 47)
			return R3_8;
		
		else if(number >= 6)
			return null;
		
		else if(number == 5)
			return R4_7;
		
		else if(number == 4)
			return R3_7;
		
		else if(number == 3)
			return R1_7;
		
		// Reached for 0 to 2 and for negative numbers.
		return null;
	}
	
	public static ServerVersionInfo getCurrent() {
		return current;
	}
	
	public int getVersion() {
		return version;
	}
	
	public int getRevision() {
		return revision;
	}
	
	public Class<? extends NmsAdapter3> getHandlerClass() {
		return handlerClass;
	}
}
