/*
 * Lists the supported server internals versions and finds which one is running. checkSupported
 * parses the version from Bukkit's version strings, with the internals package name preferred, and
 * stores the result in currentHandler. It then validates that handler and initializes the packet
 * registries. getNms, getNmsExt and getPlayerVersion read currentHandler, so checkSupported must
 * succeed before they are used. Lookups by name, patch or protocol scan the constants in
 * declaration order, so that order must stay oldest to newest.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Getter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

@Getter
public enum ServerVersion {

	// 1.8
	R3_8(8, 3,
			NmsVersionAdapter.class,
			47, -1),

	// 1.9
	R1_9(9, 1,
			NmsAdapterV1_9R1.class,
			107, 169),
	R2_9(9, 2,
			V1_9_R2NmsAdapter.class,
			110, 181),

	// 1.10
	R1_10(10, 1,
			ServerVersionAdapter_v1_10.class,
			210, 510),

	// 1.11
	R1_11(11, 1,
			CraftAdapter_v1_11_R1.class,
			315, 819),

	// 1.12
	R1_12(12, 1,
			NmsAdapter112.class,
			335, 1139),

	// 1.13
	R1_13(13, 1,
			NmsHelper.class,
			393, 1519),
	R2_13(13, 2,
			NmsBridge2.class,
			401, 1628),

	// 1.14
	R1_14(14, 1,
			Nms114Bridge.class,
			477, 1952),

	// 1.15
	R1_15(15, 1,
			NmsCompatImpl.class,
			573, 2225),

	// 1.16
	R1_16(16, 1,
			NmsAdapter1_16R1.class,
			735, 2566),
	R2_16(16, 2,
			NmsAdapter1_16R2.class,
			751, 2578),
	R3_16(16, 3,
			NmsAdapter2.class,
			754, 2584),

	// 1.17
	R1_17(17, 1,
			NmsVersionHandler.class,
			PacketFactoryV117.class,
			755, 2724),

	// 1.18
	R1_18(18, 1,
			NmsAdapter.class,
			PacketFactoryV118.class,
			757, 2860),
	R2_18(18, 2,
			NmsVersionAdapter2.class,
			NmsAdapter1_18.class,
			758, 2975),

	// 1.19
	R1_19(19, 1,
			CraftBukkitV1_19Adapter.class,
			NmsAdapter1_19R1.class,
			759, 3105),
	R2_19(19, 2,
			NmsHandler2.class,
			EntityPacketsV119.class,
			761, 3218),
	R3_19(19, 3,
			NmsAdapter3.class,
			PacketVersionAdapterV1.class,
			762, 3337),

	// 1.20
	R1_20(20, 1,
			NmsServerAdapter.class,
			NmsAdapter1_20.class,
			763, 3463,
			0, 1), // 1.20.0 | 1.20.1
	/**
	 * One patch number means only 1.20.2 maps to this constant in findByPatch.
	 */
	R2_20(20, 2,
			NmsHandler1_20R2.class,
			EntityPacketsV120.class,
			764, 3578,
			2), // 1.20.2
	R3_20(20, 3,
			CraftBukkitNmsAdapter.class,
			PacketVersionAdapterV2.class,
			765, 3698,
			3, 4), // 1.20.3 | 1.20.4
	R4_20(20, 4,
			CraftNmsBridge.class,
			NmsAdapter_1_20_R4.class,
			766, 3837,
			5, 6), // 1.20.5 | 1.20.6

	// 1.21
	R1_21(21, 1,
			NmsBridge.class,
			NmsAdapter1_21.class,
			767, 3953,
			0, 1), // 1.21.0 | 1.21.1
	R2_21(21, 2,
			NmsHologramBridge.class,
			EntityPacketsV121.class,
			768, 4080,
			2, 3), // 1.21.2 | 1.21.3
	R3_21(21, 3,
			NmsAdapter4.class,
			NmsAdapter_1_21_R3.class,
			769, 4189,
			4), // 1.21.4
	R4_21(21, 4,
			Nms121Adapter.class,
			NmsAdapter_1_21_R4.class,
			770, 4325,
			5), // 1.21.5
	R5_21(21, 5,
			NmsAdapter5.class,
			NmsExtR5_21.class,
			771, 4435,
			6, 7, 8); // 1.21.6 | 1.21.7 | 1.21.8

	/**
	 * Set only inside parseVersion; it stays null until a parse succeeds.
	 */
	@Getter
	private static ServerVersion2 currentHandler;
	/**
	 * Cached once so the lookups do not clone the values array on each call; index 0 is the oldest
	 * and the last index the newest.
	 */
	private static ServerVersion[] cachedValues = values();

	private final int version, revision;
	private final int protocolVersion;
	private final int dataVersion;
	@Getter(AccessLevel.PACKAGE)
	private final Class<? extends VersionAdapterBase> nmsClass;
	@Getter(AccessLevel.PACKAGE)
	private final Class<? extends NmsPacketFactory> nmsExtClass;
	@Getter(AccessLevel.NONE)
	private final int[] patchNumbers;

	ServerVersion(int version, int revision, Class<? extends VersionAdapterBase> nmsClass, int protocolVersion, int dataVersion, int... patchNumbers) {
		this.version = version;
		this.revision = revision;
		this.nmsClass = nmsClass;
		// Constants declared without a packet factory class fall back to the reflective factory.
		this.nmsExtClass = ReflectiveNmsPacketFactory.class;
		this.protocolVersion = protocolVersion;
		this.dataVersion = dataVersion;
		this.patchNumbers = patchNumbers;
	}

	ServerVersion(int version, int revision, Class<? extends VersionAdapterBase> nmsClass, Class<? extends NmsPacketFactory> nmsExtClass, int protocolVersion, int dataVersion, int... patchNumbers) {
		this.version = version;
		this.revision = revision;
		this.nmsClass = nmsClass;
		this.nmsExtClass = nmsExtClass;
		this.protocolVersion = protocolVersion;
		this.dataVersion = dataVersion;
		this.patchNumbers = patchNumbers;
	}

	public static VersionAdapterBase getNms() {
		// Throws NullPointerException if called before checkSupported has set a handler.
		return currentHandler.getNms();
	}

	public static NmsPacketFactory getNmsExt() {
		return currentHandler.getNmsExt();
	}

	/**
	 * Returns false, after logging, when either the version parse or the validation fails. In that
	 * case the registries are not initialized.
	 */
	public static boolean checkSupported() {
		ServerVersion2 handler;

		try {
			try {
				// try fetching current version and the version of the nms-classes
				handler = parseVersion(Bukkit.getBukkitVersion());

				if (handler == null)
					throw new IllegalStateException();
			} catch (Exception e) {
				// Runs when the first string yields no version or throws; if this also fails, the
				// outer catch logs the problem and returns false.
				handler = parseVersion(Bukkit.getVersion());

				if (handler == null)
					throw new IllegalStateException(e);
			}
		} catch (Throwable t) {
			t.printStackTrace();

			// readable name of a version, e.g. for the log
			final Function<ServerVersion, String> versionName = serverVersion -> {
				// Gives a readable name: R3_8 becomes "1.8.8", a constant without patches becomes
				// something like "1.9R2", and otherwise its last patch is used, so R5_21 becomes
				// "1.21.8".
				if (serverVersion == R3_8)
					return "1.8.8";

				if (serverVersion.patchNumbers.length == 0)
					return "1." + serverVersion.getVersion() + "R" + serverVersion.getRevision();

				return "1." + serverVersion.getVersion() + "." + serverVersion.patchNumbers[serverVersion.patchNumbers.length - 1];
			};

			Logger.error("IMPORTANT: We weren't able to fetch your plugin version from the strings: \""+ Bukkit.getBukkitVersion() +"\" and \""+ Bukkit.getVersion() +"\".");
			// With the current ordering this prints "1.8.8 - 1.21.8".
			Logger.warn("Currently supported versions: "+ versionName.apply(cachedValues[0]) +" - "+ versionName.apply(cachedValues[cachedValues.length - 1]));
			Logger.warn("We only support unmodified variants of Spigot and PaperSpigot or your version of spigot isn't supported.");
			Logger.warn("Please replace your server file with a supported build to fix the error.");
			Logger.warn("Are you running the original jars? Then please check if there's an update or contact us at https://plugin-support.example and report us the error.");
			return false;
		}

		// call supported-version handler
		try {
			// Validation runs before the packet registries are initialized with the handler's
			// version (minor version, patch number, revision of the internals' package).
			handler.validate();

			// Both registries are given the same minor version, patch version and revision of the
			// validated handler.
			PacketClassRegistry.initialize(handler.getMinorVersion(), handler.getPatchVersion(), handler.getRevision());
			ReflectiveNmsPacketFactory.initialize(handler.getMinorVersion(), handler.getPatchVersion(), handler.getRevision());
		} catch (Throwable t) {
			t.printStackTrace();

			if (t.getCause() != null)
				t.getCause().printStackTrace();

			Logger.error("An error occurred while validating if your running server.jar is supported (You are running: "+ handler.getServerVersion().name() +", Paper: "+ handler.isPaper() +").");
			Logger.warn("We only support unmodified variants of Spigot and PaperSpigot.");
			Logger.warn("Please replace your server file with a supported build to fix the error.");
			Logger.warn("Are you running the original jars? Then please check if there's an update or contact us at https://plugin-support.example and report us the error.");
			return false;
		}

		return true;
	}

	private static ServerVersion2 parseVersion(String ver) {
		ServerVersion serverVersion;

		// try fetching fetching version from nms-classes
		{
			// Matches package suffixes such as "v1_16_R3".
			String versionPackagePattern = "^v\\d+_\\d+_R\\d+$";
			String packageName = Bukkit.getServer().getClass().getPackage().getName();
			String readableVersion = packageName.substring(packageName.lastIndexOf(".") + 1);

			Pattern r = Pattern.compile(versionPackagePattern);
			Matcher m = r.matcher(readableVersion);

			if (m.matches()) {
				// For example "org.bukkit.craftbukkit.v1_16_R3" splits into
				// "org.bukkit.craftbukkit.v1", "16" and "R3", which combine to "R3_16", the enum
				// constant name.
				String[] split = packageName.split("_");
				String combined = split[2]+"_"+split[1];

				serverVersion = ServerVersion.fromName(combined);
			} else {
				serverVersion = null;
			}
		}

		// parse numbers from version string
		String version = ver;
		// For example "1.20.4-R0.1-SNAPSHOT" is cut at the first hyphen to "1.20.4" and split into
		// "1", "20" and "4".
		String[] split = version.split("-")[0].split("\\.");

		// double check by check version
		{
			if (serverVersion == null) {
				// Used only when the package name gave no match: "1.20.4" finds R3_20, and "1.21"
				// is treated as patch 0 and finds R1_21.
				if (split.length == 3)
					serverVersion = findByPatch(Integer.parseInt(split[1]), Integer.parseInt(split[2]));
				else if (split.length == 2)
					serverVersion = findByPatch(Integer.parseInt(split[1]), 0);
			}

			if (serverVersion == null)
				return null;
		}

		// get actual patch number
		int patchNumber;
		{
			String versionTxtLine = ChatColor.stripColor(version);

			if (versionTxtLine.indexOf("MC:") != -1 && split.length == 1) {
				String mcVersion = versionTxtLine.substring(versionTxtLine.indexOf("MC:") + 3).replace(" ", "");
				mcVersion = mcVersion.replace(")", "");
			}

			// A single-part string cannot give a minor version. The exception makes checkSupported
			// retry with Bukkit.getVersion().
			if (split.length == 1)
				throw new IllegalStateException("Unable to parse version number (1)");

			int parsedMinor = Integer.valueOf(split[1]);

			if (split.length >= 3)
				patchNumber = Integer.valueOf(split[2]);
			else
				patchNumber = 0;

			// Rejects a package-derived constant whose minor version differs from the one in the
			// version string.
			if (serverVersion.getVersion() != parsedMinor)
				throw new IllegalStateException("Parsed version number is different than expected (2)");
		}

		// check paper
		boolean paper = false;

		// Either Paper config class being present marks the server as Paper.
		try {
			Class.forName("com.destroystokyo.paper.PaperConfig");
			paper = true;
		} catch (ClassNotFoundException ignored) {}

		try {
			Class.forName("org.github.paperspigot.PaperSpigotConfig");
			paper = true;
		} catch (ClassNotFoundException ignored) {}

		// Assigns the shared handler as a side effect and also returns it.
		return currentHandler = new ServerVersion2(serverVersion, patchNumber, paper);
	}

	private static @Nullable ServerVersion findByPatch(int version, int patch) {
		for (ServerVersion serverVersion:cachedValues) {
			if (serverVersion.version != version)
				continue;

			// Only constants with the same minor version that list the exact patch match; the
			// first match in declaration order wins.
			for (int value : serverVersion.patchNumbers) {
				if (value == patch)
					return serverVersion;
			}
		}

		return null;
	}

	public static @Nullable ServerVersion fromName(String str) {
		// by version enum property value
		for (ServerVersion serverVersion: cachedValues) {
			// Exact enum names such as "R2_18" are tried first.
			if (serverVersion.name().equals(str))
				return serverVersion;
		}

		// try with "1.8"
		{
			String[] split = str.split("\\.");

			if (split.length == 2 && NumberFormatter.isInt(split[0]) && NumberFormatter.isInt(split[1])) {
				final int major = NumberFormatter.parseInt(split[0]);
				final int minor = NumberFormatter.parseInt(split[1]);

				// "1.x" returns the first, that is the oldest, constant with that minor version,
				// so "1.20" gives R1_20.
				if (major == 1) {
					for (ServerVersion serverVersion : cachedValues) {
						if (serverVersion.version == minor)
							return serverVersion;
					}
				}
			}
		}

		return null;
	}

	public static @Nullable ServerVersion fromProtocol(int protocol) {
		// Scans from newest to oldest and returns the newest constant whose protocol version is
		// not above the given one. For example, 760 gives R1_19 (759), and anything below 47 gives
		// null.
		for (int i = cachedValues.length-1; i >= 0; i --) {
			final ServerVersion serverVersion = cachedValues[i];

			if (protocol >= serverVersion.protocolVersion)
				return serverVersion;
		}

		return null;
	}

	public static ServerVersion getPlayerVersion(Player player) {
		// The first registered provider that reports a non-null version wins; without one, the
		// server's own version is used.
		for (ProtocolVersionProvider provider:ServiceRegistry.hookManager.getProviders(ProtocolVersionProvider.class)) {
			final ServerVersion version = provider.getVersion(player);

			if (version != null)
				return version;
		}

		return currentHandler.getServerVersion();
	}
}
