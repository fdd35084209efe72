/*
 * Builds the whole "mbedwars" command tree in the constructor: it registers the player-facing
 * commands and then hands each admin group to a private register method, which fills that group in
 * turn. Several of those methods nest further groups, such as arena → spawner/team, tools →
 * migrate/playerdata → stats, so the order of calls decides where each command ends up. Every leaf
 * pairs a name, a usage string and a handler instance with optional aliases. Groups created under
 * an ADMIN group are added without their own permission argument.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.api.Permissions;
import de.ralvoria.bedwars.api.world.hologram.HologramControllerType;

import java.math.BigDecimal;

public class BedwarsCommand extends CommandGroup {
    public BedwarsCommand() {
        // The root name given here is the command every registered path hangs off.
        super("mbedwars", null);
        // Each leaf takes a name, permission, a flag, a usage hint, a handler and any number of
        // aliases; the aliases after the handler all route to that same handler.
        this.addCommand("join", Permissions.COMMAND_JOIN, false, "<arena>", new AddPlayerCommand(), "enter");
        this.addCommand("leave", Permissions.COMMAND_LEAVE, true, "", new LeaveCommand(), "quit");
        this.addCommand("rejoin", Permissions.COMMAND_REJOIN, true, "", new RejoinCommand(), "reenter", "rj");
        this.addCommand("stats", Permissions.COMMAND_STATS, false, "[player]", new StatsCommand());
        this.addCommand("achievements", Permissions.COMMAND_STATS, true, "", new AchievementsCommand(), "achievement", "viewachievement", "achieve");
        this.addCommand("locateplayer", Permissions.COMMAND_LOCATE_PLAYER, false, "<player>", new LocatePlayerCommand(), "locate", "findplayer", "searchplayer");
        this.addCommand("kick", Permissions.COMMAND_KICK, false, "<player>", new KickPlayerCommand(), "kickplayer");
        this.addCommand("forcestart", Permissions.COMMAND_FORCESTART, true, "", new JoinCommand(), "fs", "forcestartround", "forcestartgame", "forcestartarena");

        // This addCommand overload returns a CommandGroup instead of a leaf, and the register
        // method then fills that group with its subcommands.
        this.registerArenasGuiCommands(this.addCommand("arenasgui", Permissions.ADMIN, false, new String[] { "arenasgui", "arenagui", "arenasguis", "arenaguis" }));
        this.registerArenaCommands(this.addCommand("arena", Permissions.ADMIN, false, new String[] { "arenas", "a" }));
        // The group is named "spawn" and registerDealerCommands fills it, so dealers, statues,
        // signs and stat holograms are all reached as "spawn <type>".
        this.registerDealerCommands(this.addCommand("spawn", Permissions.ADMIN, false, new String[] { "summon", "summonentity", "spawnentity", "addstatssign", "signstatsadd", "statssign", "signsaddstats", "addsignsstats", "addsign", "signadd", "sign", "signsadd", "addsigns" }));
        this.addCommand("sethubpos", Permissions.ADMIN, true, "", new SetGameDoneLocationCommand(), "sethub", "sethubloc", "sethublocation", "setgamedonelocation", "sgdl", "gamedonelocation", "gamedonelocationset");
        this.registerToolCommands(this.addCommand("tools", Permissions.ADMIN, false, new String[] { "t", "tool" }));
        this.registerBackupCommands(this.addCommand("backup", Permissions.ADMIN, false, new String[] { "backups" }));
        this.registerAddonCommands(this.addCommand("addon", Permissions.ADMIN, false, new String[] { "addons" }));
        this.addCommand("reload", Permissions.ADMIN, false, "", new ReloadCommand(), "rl");
        this.addCommand("checkupdate", Permissions.ADMIN, false, "", new UpdateCommand(), "findupdate", "update", "updates");
        // This overload takes no permission, unlike every other root command here.
        this.addCommand("info", false, "", new InfoCommand(), "infos", "information", "informations", "about");
        // The debug command is registered like any other but marked not visible, so it can still
        // be run by name.
        this.addCommand("debug", Permissions.ADMIN, false, "[...]", new DebugCommand())
                .setVisible(false);
    }

    /**
     * Fills the "arena" group with setup, listing, lifecycle and property commands. Two nested
     * groups are also created here, spawner and team.
     */
    private void registerArenaCommands(CommandGroup command) {
        command.addCommand("setupgui", true, "[arena]", new SetupGuiCommand());
        command.addCommand("setuptool", true, "", new SetupToolCommand(),
                "setupitem");
        command.addCommand("info", false, "<arena>", new ArenaInfoCommand(),
                "information", "infos", "informations");
        // The list-style commands here and in the other groups all set setHasContentAmount(true),
        // which no other leaf does.
        command.addCommand("list", false, "", new ArenaListCommand(),
                "arenas", "all", "ls")
                .setHasContentAmount(true);
        command.addCommand("teleport", true, "<arena>", new ArenaTeleportCommand(),
                "tp", "tele");
        // The usage hint gives the three arena kinds the create handler takes as its second
        // argument: region, world or voting.
        command.addCommand("create", true, "<name> <region / world / voting>", new ArenaCreateCommand(),
                "createarena", "createnewarena", "newarena", "new");
        command.addCommand("remove", false, "<arena>", new ArenaRemoveCommand(),
                "rm", "delete", "del", "removearena", "delarena", "deletearena");
        command.addCommand("configure", true, "<arena>", new ConfigureArenaCommand(),
                "conf", "configurate", "modify");
        command.addCommand("setenabled", false, "<arena> <true / false>", new ArenaSetEnabledCommand(),
                "enabled", "setenable", "enable");
        // Nested group, so its commands are typed as "arena spawner <sub>"; the alias "s" is only
        // resolved inside the arena group.
        this.registerSpawnerCommands(command.addCommand("spawner", false, new String[] { "spawners", "s", "itemspawner", "itemspawners", "is" }));
        // The alias "t" is also used by the root tools group, but each alias only counts within
        // its own parent.
        this.registerTeamCommands(command.addCommand("team", false, new String[] { "teams", "t" }));
        command.addCommand("setlobby", true, "<arena>", new ArenaSetLobbyCommand());
        command.addCommand("setspectatorspawn", true, "", new SetSpectatorSpawnCommand(),
                "setspectator", "setspectatorpoint", "setspecspawn", "setspecpoint");
        command.addCommand("setworld", true, "<arena>", new SetWorldCommand(),
                "changeworld", "setgameworld");
        command.addCommand("setcorners", true, "<arena>", new ArenaSetCornersCommand(),
                "setposition", "updatelocation", "changeposition", "changelocation", "setcorner", "updatecorner", "changecorner", "updatecorners", "changecorners", "setcornors", "setcornor");
        // The "[...]" usage shows that the handler parses further arguments itself, such as
        // add/remove/removeall in the authors handler.
        command.addCommand("author", false, "<arena> [...]", new AuthorsCommand(),
                "authors", "madeby");
        command.addCommand("rename", false, "<arena> <new name>", new RenameArenaCommand(),
                "setname");
        command.addCommand("customname", false, "<arena> [...]", new CustomNameCommand());
        command.addCommand("seticon", false, "<arena> <item>", new ArenaSetIconCommand());
        command.addCommand("setweather", false, "<arena> <weather type>", new SetWeatherCommand(),
                "setweathertype", "changeweather", "changeweathertype");
        command.addCommand("settime", false, "<arena> <time type>", new SetTimeCommand(),
                "settimetype", "changetime", "changeweathertime");
        command.addCommand("setminplayers", false, "<arena> <amount>", new ArenaSetMinPlayersCommand(),
                "setminimumplayers", "setminplayer", "setminimumplayers");
        // Changing the regeneration type goes through the convert handler, while "regenerate" and
        // "saveblocks" get handlers of their own.
        command.addCommand("setregentype", false, "<arena> <world / region>", new ArenaConvertCommand(),
                "settype", "setregenerationtype");
        command.addCommand("regenerate", false, "<arena>", new RegenerateCommand(),
                "regen");
        command.addCommand("saveblocks", false, "<arena>", new ArenaRegenerateCommand());
    }

    /**
     * Spawner commands sit under "arena spawner". Some take the arena as an argument, while add
     * and remove take none.
     */
    private void registerSpawnerCommands(CommandGroup command) {
        command.addCommand("list", false, "<arena>", new ListSpawnersCommand(),
                "spawners", "all", "ls")
                .setHasContentAmount(true);
        command.addCommand("give", false, "<type> [amount] [target]", new GiveSpawnerCommand(),
                "get");
        command.addCommand("display", true, "<arena>", new DisplaySpawnersCommand(),
                "show");
        command.addCommand("add", true, "<type>", new AddSpawnerCommand());
        command.addCommand("remove", true, "", new RemoveSpawnersAtPositionCommand());
        // "clear" is an alias, and the optional type limits removal to spawners of one type.
        command.addCommand("removeall", false, "<arena> [type]", new RemoveSpawnersCommand(),
                "clear");
    }

    /**
     * Team commands under "arena team"; tpspawn is the only one that needs both an arena and a
     * team.
     */
    private void registerTeamCommands(CommandGroup command) {
        command.addCommand("getbed", true, "<team>", new GiveBedCommand(),
                "bed", "givebed");
        command.addCommand("getallbeds", true, "<arena>", new GiveAllBedsCommand(),
                "beds", "givebeds");
        command.addCommand("setspawn", true, "<team>", new SetTeamSpawnCommand(),
                "spawnset");
        command.addCommand("tpspawn", true, "<arena> <team>", new TeleportTeamSpawnCommand(),
                "teleportspawn", "tptospawn", "tp", "teleport");
    }

    /**
     * Fills the "spawn" group with placeable things: dealers, a stats hologram group, statues,
     * signs and skulls.
     */
    private void registerDealerCommands(CommandGroup command) {
        command.addCommand("dealer", true, "", new SpawnDealerCommand(),
                "dealers", "villager", "shop", "store", "villagers", "shops", "stores", "merchant", "merchant");
        command.addCommand("upgradedealer", true, "", new SpawnUpgradeDealerCommand(),
                "upgradedealers", "upgradevillager", "upgrades", "upgrade", "upgradeshop", "upgradeshop", "upgradestore", "upgradeshops", "upgradesshops", "upgradesstore", "upgradesstores", "upgradesmerchant");

        // stat holos
        {
            // The hologram group is registered without a permission or aliases, and
            // registerHologramCommands fills it for the stats hologram type.
            final CommandGroup cmdStatHolos = command.addCommand("statsholo", false);
            this.registerHologramCommands(cmdStatHolos, HologramControllerType.STATS_HOLO);
        }

        command.addCommand("rankingstatue", true, "<place>", new RankingStatueCommand());
        command.addCommand("teamselectorstatue", true, "<team>", new TeamSelectorCommand());
        command.addCommand("arenasguistatue", true, "<arenasgui name> <name above head> [arena condition]", new SpawnArenasGuiCommand());
        command.addCommand("joinarenasign", true, "<arena>", new CreateJoinSignCommand());
        command.addCommand("rankingsign", true, "<place>", new RankingSignCommand());
        command.addCommand("rankingskull", true, "<place>", new RankingSkullCommand());
    }

    /**
     * Shared by any hologram controller type: every handler gets the same type, so
     * list/add/remove/removeall act only on holograms of that type.
     */
    private void registerHologramCommands(CommandGroup command, HologramControllerType type) {
        command.addCommand("list", false, "[world]", new HologramListCommand(type),
                "holograms", "holos", "all", "ls")
                .setHasContentAmount(true);
        command.addCommand("add", true, "", new HologramAddCommand(type));
        // Removal is by block coordinates, since a hologram has no name to address it by.
        command.addCommand("remove", true, "<x> <y> <z>", new HologramRemoveCommand(type));
        command.addCommand("removeall", true, "", new HologramRemoveAllCommand(type));
    }

    /**
     * Tool commands under "tools". Two of them open nested groups, migrate and playerdata.
     */
    private void registerToolCommands(CommandGroup command) {
        command.addCommand("getposaxe", true, "", new GetPositionAxeCommand(),
                "getpositionaxe", "getaxe");
        command.addCommand("recalcstats", false, "", new RecalculateStatsCommand(),
                "recalculatestats", "rlstats", "reloadstats");
        command.addCommand("openshop", false, "[player] [layout name]", new ShopOpenCommand(),
                "shop", "viewshop");
        command.addCommand("openupgradeshop", false, "[player] [layout name]", new UpgradeShopOpenCommand(),
                "upgradeshop", "viewupgradeshop");
        this.registerMigrateCommands(command.addCommand("migrate", false, new String[] { "migration" }));
        this.registerPlayerDataCommands(command.addCommand("playerdata", false, new String[] { "players", "playersdata", "dataplayer", "player" }));
    }

    /**
     * One subcommand per migration origin, named after the enum constant lowercased with
     * underscores dropped, e.g. a constant A_B becomes "ab"; adding an origin adds a command with
     * no change needed here.
     */
    private void registerMigrateCommands(CommandGroup command) {
        for (MigrationProcess.Origin origin : MigrationProcess.Origin.values()) {
            command.addCommand(
                    origin.name().toLowerCase().replace("_", ""),
                    false,
                    "",
                    new MigrateCommand(origin)
            );
        }
    }

    /**
     * Player data commands under "tools playerdata", plus a nested stats group.
     */
    private void registerPlayerDataCommands(CommandGroup command) {
        command.addCommand("info", false, "<player name or uuid>", new PlayerDataCommand(),
                "about", "props", "achievements", "i", "infos", "information", "informations");
        command.addCommand("invalidatecache", false, "", new InvalidateCacheCommand(),
                "invalcache", "cacheinval", "clearcache", "cacheclear", "resetcache", "cachereset", "delcache", "cachedel");
        this.registerPlayerStatsCommands(command.addCommand("stats", false, new String[] { "playerstats", "gamestats", "bwstats", "mbwstats", "mbedwarsstats", "s" }));
    }

    /**
     * The three modify commands share one handler class and differ only in the (old, value)
     * function: with old 5 and value 3, add gives 8, subtract gives 2 and set gives 3.
     */
    private void registerPlayerStatsCommands(CommandGroup command) {
        command.addCommand("add", false, "<stat> <value> [player name or uuid]", new ModifyStatCommand(BigDecimal::add), "give");
        command.addCommand("subtract", false, "<stat> <value> [player name or uuid]", new ModifyStatCommand(BigDecimal::subtract), "take");
        command.addCommand("set", false, "<stat> <new value> [player name or uuid]", new ModifyStatCommand((old, value) -> value), "change");
        command.addCommand("reset", false, "<player name or uuid>", new PlayerStatsResetCommand(), "clean", "clear");
        command.addCommand("resetallplayers", false, "", new ResetAllStatsCommand());
    }

    /**
     * Backup commands under "backup"; all take a name except list.
     */
    private void registerBackupCommands(CommandGroup command) {
        command.addCommand("list", false, "", new ListBackupsCommand(),
                "backups", "all", "ls")
                .setHasContentAmount(true);
        command.addCommand("create", false, "<name>", new CreateBackupCommand());
        command.addCommand("delete", false, "<name>", new DeleteBackupCommand(),
                "remove");
        command.addCommand("restore", false, "<name>", new RestoreBackupCommand());
    }

    /**
     * Addon load and unload take the addon as their only argument; neither has aliases.
     */
    private void registerAddonCommands(CommandGroup command) {
        command.addCommand("load", false, "<addon>", new LoadAddonCommand());
        command.addCommand("unload", false, "<addon>", new UnloadAddonCommand());
    }

    /**
     * Arenas GUI commands: list layouts, or open one for a player, optionally filtered by a picker
     * condition.
     */
    private void registerArenasGuiCommands(CommandGroup command) {
        command.addCommand("list", false, "", new ListArenasCommand(),
                "arenasguis", "all", "ls")
                .setHasContentAmount(true);
        command.addCommand("open", false, "<layout> [player] [picker condition]", new OpenArenaGuiCommand(),
                "show", "display");
    }
}
