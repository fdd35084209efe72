package de.ralvoria.bedwars;

/**
 * The other plug-ins that the plugin can hook into, each with the name under which the plug-in
 * is registered on the server.
 */
public enum HookType {

	AdvancedReplay("AdvancedReplay"),
	XReplay("XReplay"),

	Cloud_CaveCloud("CaveCloud"),
	Cloud_CloudNetV2("CloudNetAPI"),
	Cloud_CloudNetV3("CloudNet-Bridge"),
	/**
	 * V3 and V4 share a plugin name, as do Coins_NickAPI and Nick_NickAPI, so the name alone can't
	 * tell these constants apart.
	 */
	Cloud_CloudNetV4("CloudNet-Bridge"),
	Cloud_CloudSystem("CloudSystem"),
	Cloud_ReformCloud("ReformCloud"),
	Cloud_TimoCloud("TimoCloud"),

	Coins_DKCoins("DKCoins"),
	Coins_NickAPI("NickAPI"),
	Coins_PvPLevels("PvPLevels"),
	Vault("Vault"),

	EssentialsGroupManager("GroupManager"),
	EssentialsX("Essentials"),

	Nick_AutoNicker("AutoNicker"),
	Nick_BetterNick("BetterNick"),
	Nick_CMI("CMI"),
	Nick_EazyNick("EazyNick"),
	Nick_NametagEdit("NametagEdit"),
	Nick_NickAPI("NickAPI"),
	Nick_NickNamer("NickNamer"),
	Nick_VipHide("VIPHide"),
	HaoNick_NickAPI("HaoNick"),

	Parties("Parties"),
	PartyAndFriends_BungeeExtended("PartyAndFriendsGUI"),
	PartyAndFriends_SpigotApi("Spigot-Party-API-PAF"),
	PartyAndFriends_SpigotExtended("PartyAndFriends"),

	Placeholder_PlaceholderAPI("PlaceholderAPI"),
	FeatherBoard("FeatherBoard"),
	TAB("TAB"),
	Plan("Plan"),

	ProtocolHack_ProtocolSupport("ProtocolSupport"),
	ProtocolHack_ViaVersion("ViaVersion"),
	ProtocolLib("ProtocolLib"),

	Floodgate("floodgate"),
	Geyser("Geyser-Spigot"),

	// the region selection tool works with WorldEdit and without it: it is made on this plug-in itself
	RegionEdit("MBedwars"),
	SlimeWorldManager("SlimeWorldManager");

	private final String pluginName;
	/**
	 * Every constant here uses the one-argument constructor, so isManual returns false for all of
	 * them.
	 */
	private final boolean manual;

	HookType(String pluginName){
		this(pluginName, false);
	}

	HookType(String pluginName, boolean manual){
		this.pluginName = pluginName;
		this.manual = manual;
	}

	/**
	 * The name of the plug-in as the server knows it (its plugin.yml name).
	 */
	public String getPluginName(){
		return this.pluginName;
	}

	/**
	 * Whether the hook is only made on request; the others are made as soon as their plug-in is
	 * found.
	 */
	public boolean isManual(){
		return this.manual;
	}
}
