/*
 * Lists the supported server versions, each tied to an adapter class, a packet handler class and a
 * network protocol number, and works out which one the running server matches. loadServerSupport
 * is the entry point: it runs detectVersion on the Bukkit version string, tries the full server
 * version string if that fails, then validates the result and sets up reflection. detectVersion
 * stores the detected BridgeAccess and a new handler instance in static fields, so getServerInfo
 * and getHandler return null until detection succeeds. fromName and fromProtocol look up constants
 * by name, by a 1.x version string or by protocol number.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public enum VersionAdapter {

	/**
	 * The constants must stay in ascending protocol order: fromProtocol returns the first match,
	 * and loadServerSupport reports the first and last constants as the supported range.
	 */
	R3_8 (8, 3, Nms18R3Adapter.class, 47),
	R1_9 (9, 1, NmsVersionAdapter3.class, 107),
	R2_9 (9, 2, NmsAdapter1_9R2.class, 110),
	R1_10 (10, 1, NmsHandler.class, 210),
	R1_11 (11, 1, NmsAdapter2.class, 315),
	R1_12 (12, 1, NmsVersionAdapter.class, 335),
	R1_13 (13, 1, NmsAdapter3.class, 393),
	R2_13 (13, 2, NmsAdapter113R2.class, 401),
	R1_14 (14, 1, NmsAdapter1_14R1.class, 477),
	R1_15 (15, 1, NMSAdapter.class, 573),
	R1_16 (16, 1, NmsAdapterV1_16R1.class, 736),
	R2_16 (16, 2, NmsAdapter.class, 751),
	R3_16 (16, 3, NmsAdapter5.class, 754),
	R1_17 (17, 1, NMSAdapterV1_17.class, Handler1_17.class, 755),
	R1_18 (18, 1, NmsVersionAdapter2.class, Handler1_18.class, 757),
	R2_18 (18, 2, VersionNmsAdapter.class, NmsAdapter1_18R2.class, 758),
	R1_19 (19, 1, NmsAdapterV1_19R1.class, NmsAdapter1_19R1.class, 759),
	R2_19 (19, 2, NmsBridge2.class, NmsAdapter1_19R2.class, 761),
	R3_19 (19, 3, NmsAdapter6.class, NmsAdapter1_19R3.class, 762),
	R1_20 (20, 1, NmsBridge.class, NmsAdapter1_20R1.class, 763),
	R2_20 (20, 2, NmsAdapter4.class, NmsAdapter1_20R2.class, 764),
	R3_20 (20, 3, NmsAdapter_1_20_R3.class, NmsAdapter1_20R3.class, 765),
	;

	/**
	 * Both static fields are assigned only by detectVersion.
	 */
	private static BridgeAccess serverInfo;
	private static NmsPacketAdapter handler;
	private final int version, revision, protocolVersion;
	private Class<? extends NmsAdapter7> adapterClass;
	private Class<? extends NmsPacketAdapter> handlerClass;

	/**
	 * Constants that name no handler class use ReflectiveNmsAdapter.
	 */
	private VersionAdapter(int version, int revision, Class<? extends NmsAdapter7> adapterClass, int protocolVersion) {
		this.version = version;
		this.revision = revision;
		this.adapterClass = adapterClass;
		this.handlerClass = ReflectiveNmsAdapter.class;
		this.protocolVersion = protocolVersion;
	}

	private VersionAdapter(int version, int revision, Class<? extends NmsAdapter7> adapterClass, Class<? extends NmsPacketAdapter> handlerClass, int protocolVersion) {
		this.version = version;
		this.revision = revision;
		this.adapterClass = adapterClass;
		this.handlerClass = handlerClass;
		this.protocolVersion = protocolVersion;
	}

	/**
	 * @return true, if the server is running an supported version
	 */
	public static boolean loadServerSupport(){
		BridgeAccess info;

		try{
			try{
				final String versionString = Bukkit.getBukkitVersion();

				// A null result counts as a failure, so the full server version string gets a
				// second try.
				info = VersionAdapter.detectVersion(versionString);

				if(info == null)
					throw new IllegalStateException();
			}catch(Exception e){
				final String versionString = Bukkit.getVersion();

				info = VersionAdapter.detectVersion(versionString);

				// The failure from the first attempt is kept as the cause.
				if(info == null)
					throw new IllegalStateException(e);
			}
		}catch(Throwable e){
			e.printStackTrace();

			// Formats a constant for the message, e.g. R1_20 becomes 1.20R1; R3_8 is shown as
			// 1.8.8 instead.
			final Function<VersionAdapter, String> convertToString = (adapter) -> {
				if(adapter == VersionAdapter.R3_8)
					return "1.8.8";

				return "1." + adapter.getVersion() + "R" + adapter.getRevision();
			};

			Logger.error("IMPORTANT: We weren't able to fetch your plugin version from the strings: \"" + Bukkit.getBukkitVersion() + "\" and \"" + Bukkit.getVersion() + "\".");
			Logger.info("Currently supported versions: " + convertToString.apply(VersionAdapter.values()[0]) + " - " + convertToString.apply(VersionAdapter.values()[VersionAdapter.values().length - 1]));
			Logger.info("We only support unmodified variants of Spigot and PaperSpigot or your version of spigot isn't supported.");
			Logger.info("Please replace your server file with a supported build to fix the error.");
			Logger.info("Are you running the original jars? Then please check if there's an update or contact us at https://plugin-support.example and report us the error.");
			return false;
		}

		try{
			// This runs only after detection has assigned info; any failure from here on is
			// reported with the detected constant and the Paper flag.
			info.validate();

			// initialize the reflection
			NmsReflection.initReflection(info.getNmsVersion(), info.getServerVersion(), info.getBugFixVersion());
			ReflectiveNmsAdapter.initReflection(info.getNmsVersion(), info.getServerVersion(), info.getBugFixVersion());
		}catch(Throwable e){
			e.printStackTrace();

			if(e.getCause() != null)
				e.getCause().printStackTrace();

			Logger.error("An error occurred while validating if your running server.jar is supported (You are running: " + info.getVersionAdapter().name() + ", Paper: " + info.isPaper() + ").");
			Logger.info("We only support unmodified variants of Spigot and PaperSpigot.");
			Logger.info("Please replace your server file with a supported build to fix the error.");
			Logger.info("Are you running the original jars? Then please check if there's an update or contact us at https://plugin-support.example and report us the error.");
			return false;
		}

		// we made it
		return true;
	}

	private static BridgeAccess detectVersion(final String versionString) throws Exception {
		// detect the adapter from the server's package name
		int majorVersion = -1;
		final VersionAdapter detectedVersion;

		{
			// The server class's package ends in a segment such as v1_20_R1; joining parts 2 and 1
			// of its underscore split gives R1_20, the constant name. A segment with fewer parts
			// throws, which loadServerSupport treats as a failure.
			final String packageName = Bukkit.getServer().getClass().getPackage().getName();
			final String versionFromPackage = packageName.substring(packageName.lastIndexOf(".") + 1);
			final String[] data = versionFromPackage.split("_");

			detectedVersion = VersionAdapter.fromName(data[2] + "_" + data[1]);

			if(detectedVersion == null)
				return null;

			majorVersion = detectedVersion.getVersion();
		}

		// get the bug-fix version
		int bugFixversion = 0; // if we cannot find it out

		{
			String versionName = ChatColor.stripColor(versionString);

			// the version may only be given behind "MC:"
			if(versionName.indexOf("MC:") != -1 && versionName.split("-")[0].split("\\.").length == 1)
				versionName = versionName.substring(versionName.indexOf("MC:") + 3).replace(" ", "").replace(")", "");

			// determine
			final String[] versionIntegers = versionName.split("-")[0].split("\\.");

			// A string such as 1.20.1-R0.1-SNAPSHOT splits into 1, 20 and 1; a single piece means
			// no version could be read.
			if(versionIntegers.length == 1)
				throw new IllegalStateException("Unable to parse version number (1)");

			// Index 1 is the minor game version, e.g. 20 for 1.20.1, and is matched against the
			// constant's version field.
			final int major = Integer.valueOf(versionIntegers[1]);

			// For example 1.20.1 gives bug-fix version 1, while 1.20 keeps 0.
			if(versionIntegers.length >= 3)
				bugFixversion = Integer.valueOf(versionIntegers[2]);

			// check whether the major-version is equal for verification
			if(majorVersion != major)
				throw new IllegalStateException("Parsed version number is different than expected (2)");
		}

		// check if this is PaperSpigot
		boolean paperSpigot = false;
		// Finding either of the two Paper configuration classes marks the server as Paper.
		try{
			Class.forName("com.destroystokyo.paper.PaperConfig");
			paperSpigot = true;
		}catch(ClassNotFoundException ignored){}

		try{
			Class.forName("org.github.paperspigot.PaperSpigotConfig");
			paperSpigot = true;
		}catch(ClassNotFoundException ignored){}

		// store the detected server info and create its handler
		VersionAdapter.serverInfo = new BridgeAccess(detectedVersion, Bukkit.getVersion().split("-")[0], bugFixversion, paperSpigot);
		VersionAdapter.handler = detectedVersion.getHandlerClass().getConstructor().newInstance();
		return VersionAdapter.serverInfo;
	}

	/**
	 * @param name
	 * @return the VersionAdapter that has the given name
	 */
	@Nullable
	public static VersionAdapter fromName(String name){
		// fast anwsers first
		for(VersionAdapter v:values())
			if(v.name().equals(name))
				return v;

		// try by major and minor versions
		final String[] integers = name.split("\\.");

		// Otherwise accepts strings such as 1.20, returning the first constant whose version
		// equals the minor number, e.g. R1_20; any major number other than 1 gives null.
		if(integers.length == 2 && NumberUtil.isInt(integers[0]) && NumberUtil.isInt(integers[1])){
			final int major = NumberUtil.parseInt(integers[0]);
			final int minor = NumberUtil.parseInt(integers[1]);

			if(major != 1)
				return null;

			for(VersionAdapter v:values())
				if(v.version == minor)
					return v;
		}

		return null;
	}

	/**
	 * @param protocol
	 * @return the first VersionAdapter whose protocol version is at least the given one
	 */
	@Nullable
	public static VersionAdapter fromProtocol(int protocol){
		// For example, protocol 760 gives R2_19 (761), the first constant at or above it; a
		// protocol above 765 gives null.
		for(VersionAdapter v:values())
			if(v.protocolVersion >= protocol)
				return v;

		return null;
	}

	public static BridgeAccess getServerInfo(){
		return VersionAdapter.serverInfo;
	}

	public static NmsPacketAdapter getHandler(){
		return VersionAdapter.handler;
	}

	// +++

	/**
	 * @return the major version-number of the adapter.
	 * <b>This is not equivalent to the minecraft version!</b>
	 */
	public int getVersion(){
		return this.version;
	}

	/**
	 * @return the revision of the adapter
	 */
	public int getRevision(){
		return this.revision;
	}

	/**
	 * @return the protocol version
	 */
	public int getProtocolVersion(){
		return this.protocolVersion;
	}

	/**
	 * @return the class that extends NmsAdapter7
	 */
	public Class<? extends NmsAdapter7> getAdapterClass(){
		return this.adapterClass;
	}

	/**
	 * @return the class that extends NmsPacketAdapter
	 */
	public Class<? extends NmsPacketAdapter> getHandlerClass(){
		return this.handlerClass;
	}
}
