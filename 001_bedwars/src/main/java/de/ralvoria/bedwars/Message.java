/*
 * Maps each built-in message key to a lowercase id and back, and gives access to the per-locale
 * texts behind those ids. Every constant computes its id from its own name when the enum is
 * initialised, and the static block then indexes all constants by that id so getById can resolve
 * text keys without regard to case. The texts themselves live in STORE, which MessageFiles.update
 * clears and refills from the language files; getDefaultMessage reads only the store's fallback
 * layer. The two sendArenaNotFound helpers render NotFound_Arena through MessageBuilder with the
 * arena name as a placeholder.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.message.LocalizedMessages;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * The keys of the plugin's built-in messages. A key's id is its name in lowercase; the texts of
 * the ids come from the language files (see MessageFiles) and are kept per locale in the store.
 */
public enum Message {

	/**
	 * Each constant's id is its name lowercased, so renaming a constant changes the key looked up
	 * in the language files, e.g. Shop_D_HyPixel_Cost is stored under "shop_d_hypixel_cost". Names
	 * must also stay distinct after lowercasing, because BY_ID keeps only one constant per id.
	 */
	Achievements_name_bestBow, Achievements_name_die10SecsAfterBedDestruction,
	Achievements_name_effectMagnetShoes, Achievements_name_goodKD, Achievements_name_highPlayTime,
	Achievements_name_killSomeoneWithBow, Achievements_name_killSomeoneWithHalfAHeart,
	Achievements_name_loseRound, Achievements_name_optainEveryAchievement, Achievements_name_ownBedDestroyed,
	Achievements_name_placeTrap, Achievements_name_rageQuit, Achievements_name_rankingInTop3,
	Achievements_name_runOverTrap, Achievements_name_spend200Resources, Achievements_name_useBridge,
	Achievements_name_useEndepearl, Achievements_name_useFireball, Achievements_name_useGuardDog,
	Achievements_name_useInvisPotion, Achievements_name_useMinishop, Achievements_name_useRescuePlatform,
	Achievements_name_useTNTSheep, Achievements_name_useTeleporter, Achievements_name_useTracker,
	Achievements_name_win100Rounds, Achievements_name_winIn3Minutes, Achievements_name_winRound,
	Achievements_name_winWithoutBed, Achievements_name_writeGGAtEnd, Achievements_text_bestBow,
	Achievements_text_die10SecsAfterBedDestruction, Achievements_text_effectMagnetShoes, Achievements_text_goodKD,
	Achievements_text_highPlayTime, Achievements_text_killSomeoneWithBow,
	Achievements_text_killSomeoneWithHalfAHeart, Achievements_text_loseRound,
	Achievements_text_optainEveryAchievement, Achievements_text_ownBedDestroyed, Achievements_text_placeTrap,
	Achievements_text_rageQuit, Achievements_text_rankingInTop3, Achievements_text_runOverTrap,
	Achievements_text_spend200Resources, Achievements_text_useBridge, Achievements_text_useEndepearl,
	Achievements_text_useFireball, Achievements_text_useGuardDog, Achievements_text_useInvisPotion,
	Achievements_text_useMinishop, Achievements_text_useRescuePlatform, Achievements_text_useTNTSheep,
	Achievements_text_useTeleporter, Achievements_text_useTracker, Achievements_text_win100Rounds,
	Achievements_text_winIn3Minutes, Achievements_text_winRound, Achievements_text_winWithoutBed,
	Achievements_text_writeGGAtEnd,
	Addon_Load, Addon_Load_Already, Addon_Load_Not, Addon_Load_Unknown, Addon_Unload, Addon_Unload_NotAddon,
	Addon_Unload_NotFound,
	AlreadyInside_Arena,
	Apply,
	Arena_AutoSavedBlocks, Arena_HasToBeStopped, Arena_JoinIssue_VotingDisabled, Arena_JoinIssue_VotingEnabled,
	Arena_JoinIssue_WorldDoesntExists,
	ArenaBulk_PerformingAction,
	ArenaConvert_Done, ArenaConvert_OnlySpecifcTypes,
	ArenaName_Contains_IllegalChars,
	ArenaProblem_SavingBlocks,
	ArenaType_NotSupported,
	ArenaVoting_ArenasUpdated, ArenaVoting_End, ArenaVoting_MinPlayers, ArenaVoting_Recount_NoArenaToVote,
	ArenaVoting_Recount_TooFewPlayers,
	ArenasGUI_By, ArenasGUI_List, ArenasGUI_OpenFor,
	Arrow_Damage,
	Authors,
	Backup_Create_Exists, Backup_Create_Success, Backup_Delete_Success, Backup_List, Backup_Restore_Ask,
	Backup_Restore_Success, Backup_Unknown,
	Bed_OnlyDestroyAbleWith_TNT,
	Bridge_NotEnoughMaterials,
	Cancel,
	ChangeTeam_AlreadyInside, ChangeTeam_Changed, ChangeTeam_Full, ChangeTeam_None,
	Changed_GameDoneLocation, Changed_LobbyLocation, Changed_Postitions, Changed_TeamSpawn,
	Click,
	Color_Black, Color_Blue, Color_Brown, Color_Cyan, Color_Gray, Color_Green, Color_LightBlue, Color_LightGray,
	Color_LightGreen, Color_Orange, Color_Pink, Color_Purple, Color_Red, Color_White, Color_Yellow,
	Configurations_Reload_AlreadyLoading, Configurations_Reload_End, Configurations_Reload_Start,
	Connecting_Server,
	Countdown_Changed, Countdown_Counting, Countdown_Start, Countdown_Stop, Countdown_Voting_Counting,
	Create_Arena,
	Death_Spectate_RespawnIn_BigTitle, Death_Spectate_RespawnIn_SmallTitle,
	Disabled, Disabled_Arena,
	Disabling_Gracefully_Arena,
	Enabled, Enabled_Arena,
	EndLobby_Counting,
	Error_Occurred, Error_Occurred_Syntax,
	ErrorAction_ArenaCloned,
	Exists_Arena,
	FixProblemWith,
	FixProblemsBeforeEnabled,
	GUI_Achievements_Title, GUI_SelectTeam_Title, GUI_Spectator_Teleporter, GUI_VoteArena_Title,
	GUI_VoteArena_Votes,
	Get_Bed,
	GetAllBeds,
	GetPositionAxe,
	Give_Spawner,
	Holo_Add, Holo_List, Holo_Remove, Holo_RemoveAll, Holo_RemoveNotFound,
	HubPos_Inactive_Bungee,
	IdentifyArena_Found, IdentifyArena_None,
	InWork_Job,
	Info_MadeBy, Info_NewestVersion, Info_SpecialThanks, Info_Version, Info_Website,
	InitSetup_Connecting, InitSetup_Connection_Failure, InitSetup_Finish, InitSetup_Ready, InitSetup_Simple,
	InitSetup_Web, InitSetup_Welcome,
	InsideArena_GameDoneLocation,
	InvalidateCache, InvalidateCache_AlreadyEmpty,
	Item_Error_MissingHandlerOrCommand,
	ItemSpawner_Hologram_Title,
	Join_Fail,
	JoinMessage, JoinMessage_alreadyInside, JoinMessage_full, JoinMessage_reseting, JoinMessage_running,
	JoinMessage_stopped,
	Kicked_Player, Kicked_Player_ToPlayer,
	LeaveMessage,
	List_Spawners,
	Lobby_Enough, Lobby_Item_Leave, Lobby_PrintMapInfo_ArenaName, Lobby_Waiting,
	LocatePlayer_Click_To_Spectate, LocatePlayer_InArena, LocatePlayer_NotInArena,
	Migration_Failure, Migration_Failure_AlreadyRunning, Migration_Start, Migration_Success,
	MiniShop_Title,
	Missing_WorldeditPoints,
	Motd_Loading,
	MultipleArenasAtPos,
	No_Permissions, No_Permissions_Specific,
	NoArenaAtPos,
	NoArenaForParty,
	Nobody,
	None,
	Not_Ingame, Not_Ingame_Player,
	NotAllowed_BedDestroy,
	NotAvailable_Color,
	NotFound_Arena, NotFound_Author, NotFound_Player,
	NotInsideArena,
	NotLooking_AtPlayerHead, NotLooking_AtSign,
	Number_NotOne,
	OneTimePurchase,
	Only_BetaMember,
	OnlyAs_Player,
	PlaceholderAPI_Stats_Loading,
	Player_Trigger_UpgradeTrap_BigTitle, Player_Trigger_UpgradeTrap_Chat, Player_Trigger_UpgradeTrap_SmallTitle,
	PlayerData_Info_EarnedAchievements, PlayerData_Info_FetchTime, PlayerData_Info_Game_Stats,
	PlayerData_Info_Properties, PlayerData_Info_Stats, PlayerData_NotFound, PlayerData_Stats_Modify_Complete,
	PlayerData_Stats_Modify_Fail, PlayerData_Stats_NotFound, PlayerData_Stats_ResetAllPlayer_Complete,
	PlayerData_Stats_ResetAllPlayer_Warning, PlayerData_Stats_ResetPlayer_Complete,
	PlayerData_Stats_ResetPlayer_Warning,
	PlayerPrivateInventory_Title,
	Prefix,
	Problem_Arena_World,
	RecalculateStats_Done,
	Regeneration_Fail_SavingBlocks,
	Rejoin_Success, Rejoin_Success_Global, Rejoin_Trying,
	RemoteArena_UnsupportedOperation,
	Remove_Arena,
	Removed_Sign, Removed_Spawners,
	SaveBlocks_Fail_AlreadyRunning, SaveBlocks_Fail_NotStopped, SaveBlocks_Fail_Players, SaveBlocks_Fail_Unknown,
	SaveBlocks_Start,
	Saved_Arena,
	Scoreboard_BedState_Alive, Scoreboard_BedState_Destroyed,
	Search_Update,
	Server_Full,
	SetupGUI_Button_Configure, SetupGUI_Button_Delete, SetupGUI_Button_Disable, SetupGUI_Button_DisplaySpawners,
	SetupGUI_Button_Enable, SetupGUI_Button_Enter, SetupGUI_Button_EnterSpectator, SetupGUI_Button_GetAllBeds,
	SetupGUI_Button_ModifyRegionCorners, SetupGUI_Button_ModifyRegionCorners_Reminder_Save,
	SetupGUI_Button_Properties, SetupGUI_Button_Regenerate, SetupGUI_Button_RemoveAllSpawners,
	SetupGUI_Button_SaveBlocks, SetupGUI_Button_SaveRegionCorners, SetupGUI_Button_SetGameWorld,
	SetupGUI_Button_SetLobby, SetupGUI_Button_SetSpectatorSpawn, SetupGUI_Button_Teleport,
	SetupGUI_Button_UndisplaySpawners, SetupGUI_Category_Actions, SetupGUI_Category_Modify,
	SetupGUI_Category_Spawners, SetupGUI_Category_Teams, SetupGUI_Category_Time, SetupGUI_Category_Weather,
	SetupGUI_ClickToRename, SetupGUI_Configure_ArenasBelowInPool, SetupGUI_Configure_Auto_Detect_Teams_Complete,
	SetupGUI_Configure_MinPlayers, SetupGUI_Configure_MinPlayers_TooLow, SetupGUI_Configure_NoArenasInPool,
	SetupGUI_Configure_PlayersPerTeam2, SetupGUI_Configure_Title, SetupGUI_Configure_TotalPlayers,
	SetupGUI_Confirm_Action, SetupGUI_Create_Title, SetupGUI_Create_Type_Region, SetupGUI_Create_Type_Voting,
	SetupGUI_Create_Type_World, SetupGUI_GoBack, SetupGUI_MainButton_Create, SetupGUI_MainButton_Misc_Tools,
	SetupGUI_MainButton_Modify, SetupGUI_MiscTools_DisplayArenasAtPos, SetupGUI_MiscTools_SetCorner_1,
	SetupGUI_MiscTools_SetCorner_2, SetupGUI_MiscTools_SetupTool, SetupGUI_MiscTools_Spawn_Dealer,
	SetupGUI_MiscTools_Spawn_UpgradeDealer, SetupGUI_NextPage, SetupGUI_NoArenasCreated, SetupGUI_PrevPage,
	SetupGUI_RemoteArena_Info, SetupGUI_RemoveArena_No, SetupGUI_RemoveArena_Yes, SetupGUI_Rename_Title,
	SetupGUI_SpawnerButton_Add, SetupGUI_SpawnerButton_ObtainItems, SetupGUI_SpawnerButton_RemoveAll,
	SetupGUI_SpawnerButton_RemoveNearbySpawners, SetupGUI_TeamButton_ObtainBed, SetupGUI_TeamButton_SetSpawn,
	SetupGUI_TeamButton_TeleportSpawn, SetupGUI_YouSure,
	SetupTool_Activated, SetupTool_Bed, SetupTool_Deactivated, SetupTool_Dealer, SetupTool_FreeBuild,
	SetupTool_NotInsideArena, SetupTool_PlaceAgainConfirm, SetupTool_SelectTeam, SetupTool_SelectType,
	SetupTool_SpawnPoint, SetupTool_SpawnPoint_Preview, SetupTool_Spawner, SetupTool_TeamComponent_Bed,
	SetupTool_TeamComponent_SpawnPoint, SetupTool_Type_Dealer, SetupTool_Type_UpgradeDealer,
	Shop_BuyGroup_Buy_LowerTier, Shop_D_BergwerkLABS_Buy, Shop_D_BergwerkLABS_Buy_TooExpensive,
	Shop_D_BergwerkLABS_ChangePage, Shop_D_BergwerkLABS_CurrentPage, Shop_D_HiveMC_ClickToBuy,
	Shop_D_HiveMC_ClickToGoBack, Shop_D_HiveMC_ClickToView, Shop_D_HiveMC_Cost, Shop_D_HiveMC_GoBack,
	Shop_D_HiveMC_ReturnToMenu, Shop_D_HyPixelV2_ClickToView, Shop_D_HyPixelV2_QuickBuy_Add_Item,
	Shop_D_HyPixelV2_QuickBuy_EmptySlot_Description, Shop_D_HyPixelV2_QuickBuy_EmptySlot_Name,
	Shop_D_HyPixelV2_QuickBuy_Menu_Replace, Shop_D_HyPixelV2_QuickBuy_Menu_Representing,
	Shop_D_HyPixelV2_QuickBuy_Menu_Set, Shop_D_HyPixelV2_QuickBuy_Menu_Title, Shop_D_HyPixelV2_QuickBuy_PageItem,
	Shop_D_HyPixelV2_QuickBuy_Remove_Item, Shop_D_HyPixelV2_Seperator_Categories,
	Shop_D_HyPixelV2_Seperator_Items, Shop_D_HyPixel_Avaible, Shop_D_HyPixel_ClickToBrowse,
	Shop_D_HyPixel_ClickToPurchase, Shop_D_HyPixel_Cost, Shop_D_HyPixel_GoBack, Shop_D_HyPixel_Items,
	Shop_D_HyPixel_Maxed, Shop_D_HyPixel_TooExpensive, Shop_D_HyPixel_Unlocked, Shop_D_Rewinside_ShopType_New,
	Shop_D_Rewinside_ShopType_Old, Shop_D_Rewinside_ShopType_Switch, Shop_Item_Bridge, Shop_Item_Fireball,
	Shop_Item_GuardDog, Shop_Item_MagicMilk, Shop_Item_MagnetShoes, Shop_Item_Minishop, Shop_Item_Rescueplatform,
	Shop_Item_Teleporter, Shop_Item_Tntsheep, Shop_Item_Tracker, Shop_Item_Trap,
	Sign_Lobby, Sign_Reseting, Sign_Running, Sign_Stopped,
	Spawn_Ranking,
	Spawned_Dealer, Spawned_TeamSelectVillager, Spawned_UpgradeDealer,
	SpecialBlock_Added, SpecialBlock_AlreadyAdded,
	Spectate_Fail,
	Spectator, Spectator_ChangeArena_NoneAvailable, Spectator_HowToQuit, Spectator_Join, Spectator_Leave,
	SpectatorAdd_Failed_MissingLocation,
	Start_Round,
	Stat_Default_BedsDestroyed, Stat_Default_BedsLost, Stat_Default_Deaths, Stat_Default_FinalDeaths,
	Stat_Default_FinalKills, Stat_Default_Final_KD, Stat_Default_KD, Stat_Default_Kill_Streak, Stat_Default_Kills,
	Stat_Default_Lost, Stat_Default_PlayTime, Stat_Default_Rank, Stat_Default_RoundsPlayed,
	Stat_Default_Top_Kill_Streak, Stat_Default_Top_Win_Streak, Stat_Default_WL, Stat_Default_Win_Streak,
	Stat_Default_Won,
	Stats_By, Stats_Info_Entry,
	TNT_DestroyBed_Name,
	Team_NotAddedYet,
	TeamChest_Title,
	TeamSpawn_NotYet,
	Teleporter, Teleporter_Failed,
	Timer_Ending, Timer_Ending_Soon,
	TooFew_Materials,
	TooLess_Players,
	Tracker_Failed_OnlyOne, Tracker_ReuseDelay, Tracker_TrackedPlayer,
	Trap,
	Try_Again_Shortly,
	Unknown_Argument, Unknown_Block, Unknown_Layout, Unknown_Place, Unknown_Spawner, Unknown_World,
	UpgradeShop_BuyState_Maximum, UpgradeShop_BuyState_Not_Purchasable, UpgradeShop_BuyState_Purchasable,
	UpgradeShop_Buy_Trap_Broadcast, UpgradeShop_Buy_Upgrade_Broadcast,
	UpgradeShop_Description_CounterOffensiveTrap, UpgradeShop_Description_EnemyAlarmTrap,
	UpgradeShop_Description_EnemyMiningFatigue, UpgradeShop_Description_EnemyTrap,
	UpgradeShop_Description_FeatherFall, UpgradeShop_Description_Haste, UpgradeShop_Description_HealRange,
	UpgradeShop_Description_Protection, UpgradeShop_Description_SpawnerMultiplier,
	UpgradeShop_Description_SwordDamage, UpgradeShop_HyPixel_Back_Button, UpgradeShop_HyPixel_Separator,
	UpgradeShop_HyPixel_Traps_Menu_Button, UpgradeShop_Max_Upgrade, UpgradeShop_Name_CounterOffensiveTrap,
	UpgradeShop_Name_EnemyAlarmTrap, UpgradeShop_Name_EnemyMiningFatigue, UpgradeShop_Name_EnemyTrap,
	UpgradeShop_Name_FeatherFall, UpgradeShop_Name_Haste, UpgradeShop_Name_HealRange, UpgradeShop_Name_Protection,
	UpgradeShop_Name_SpawnerMultiplier, UpgradeShop_Name_SwordDamage, UpgradeShop_QueuedTrap_Icon,
	UpgradeShop_TooFew_Materials, UpgradeShop_TrapRemove, UpgradeShop_TrapRemove_Lore,
	UpgradeShop_UnQueuedTrap_Icon,
	Usage,
	Use_TrueOrFalse,
	Win_Money,
	WorldEdit_Changed,
	/**
	 * The lowercase first letter makes no difference to the id: only the lowercased name is used,
	 * giving "newupdate" here and "nonewupdate" below.
	 */
	newUpdate,
	noNewUpdate;

	/**
	 * Created once during class initialisation and never replaced; MessageFiles.update clears and
	 * re-registers its contents instead, so a reference obtained from getStore stays current
	 * across reloads. Enum constants are constructed before this field is assigned, so the
	 * constructor must not touch it.
	 */
	private static final LocalizedMessageStore STORE = new LocalizedMessageStore();
	/**
	 * Message tables of the older renderer in the message package, filled by its LanguageConfig.
	 */
	private static final LocalizedMessages LOCALIZED_MESSAGES = new LocalizedMessages();
	/**
	 * Keyed by lowercase id and filled once in the static block below; no other code in this enum
	 * writes to it.
	 */
	private static final Map<String, Message> BY_ID = new HashMap<>();

	static {
		// The map is filled here rather than in the constructor because enum constants are
		// constructed before the enum's static fields are initialised, so BY_ID would not yet
		// exist inside the constructor. values() lists the constants in declaration order, so on
		// an id clash the later constant overwrites the earlier one.
		for(Message message : values())
			BY_ID.put(message.id, message);
	}

	/**
	 * Final and derived from name() alone, so it never changes after construction, and two
	 * constants whose names are equal ignoring case would share an id.
	 */
	private final String id;

	Message(){
		this.id = name().toLowerCase(Locale.ROOT);
	}

	/**
	 * The id under which the message's text is stored in the language files, e.g. "notfound_arena".
	 */
	public String getId(){
		// The same string is used as the BY_ID key, so getById(message.getId()) returns the
		// message itself.
		return this.id;
	}

	/**
	 * The text of the message in the plugin's built-in language file, or null if that file lacks
	 * it.
	 */
	public @Nullable String getDefaultMessage(){
		// Looks the id up only in the fallback layer that MessageFiles.update installs, which is
		// the built-in language file or, when that file could not be loaded, an empty
		// MessageStore; in the latter case every call returns null. Texts from the configured or
		// per-user language files are not consulted here.
		final MessageTemplate template = STORE.getFallbackMaps().getMessage(this.id);

		// A null template means the id is absent from the fallback layer; otherwise the template's
		// raw text is returned without any placeholder being set.
		return template != null ? template.getRaw() : null;
	}

	/**
	 * The texts of all messages, per locale.
	 */
	public static LocalizedMessageStore getStore(){
		// One instance for the plugin's whole run (see STORE); MessageFiles.update clears and
		// refills it rather than swapping it.
		return STORE;
	}

	/**
	 * MessageFiles.update works only on STORE, so reloading through it leaves this instance as it
	 * was.
	 */
	public static LocalizedMessages getLocalizedMessages(){
		return LOCALIZED_MESSAGES;
	}

	/**
	 * The built-in message with the given id (case is ignored), or null when there is none.
	 */
	public static @Nullable Message getById(String id){
		// Checked first because calling toLowerCase on a null id would throw a
		// NullPointerException.
		if(id == null)
			return null;

		// The argument is lowercased the same way as the stored ids, so "NOTFOUND_ARENA",
		// "NotFound_Arena" and "notfound_arena" all resolve to NotFound_Arena; an id that no
		// constant has misses the map and yields null.
		return BY_ID.get(id.toLowerCase(Locale.ROOT));
	}

	/**
	 * Tells the sender that no arena with the given name exists.
	 */
	public static void sendArenaNotFound(CommandSender sender, String name){
		// The "arena" placeholder receives the name exactly as given, e.g. "castle" when a command
		// asked for an arena called castle; send gets true as its second argument in both
		// overloads, so they behave alike apart from the sender type.
		MessageBuilder.ofConfig(NotFound_Arena)
			.setPlaceholder("arena", name)
			.send(sender, true);
	}

	/**
	 * Same message, placeholder and send flag as the CommandSender overload, for callers that hold
	 * a CommandSenderWrapper; keep the two in step when changing either.
	 */
	public static void sendArenaNotFound(CommandSenderWrapper sender, String name){
		MessageBuilder.ofConfig(NotFound_Arena)
			.setPlaceholder("arena", name)
			.send(sender, true);
	}
}
