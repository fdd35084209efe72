package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.YamlConfigurationDescriptor;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The configurable lists of lines: those of the ranking statues, of the stats holograms and of the
 * two lobby lists. They are kept in lines.yml of the data folder; a list that the file lacks keeps
 * its present lines.
 */
public class ConfigLists {

	public static final List<MessageBuilder> rankingStatueLines = new CopyOnWriteArrayList<>(ofStrings(
			"&7#{rank} &e{player}",
			"&7Wins: &e{wins}",
			"&7Kills: &e{kills}"));
	public static final List<MessageBuilder> hologramStatsLines = new CopyOnWriteArrayList<>(ofStrings(
			"&e&lStats of {player}",
			"&7Rank: &e{rank}",
			"&7Wins: &e{wins}",
			"&7Loses: &e{loses}",
			"&7Kills: &e{kills}",
			"&7Deaths: &e{deaths}",
			"&7Beds destroyed: &e{bedsdestroyed}",
			"&7Play time: &e{playtime}"));
	public static final List<MessageBuilder> lobbyList = new CopyOnWriteArrayList<>();
	public static final List<MessageBuilder> lobbyListAlt = new CopyOnWriteArrayList<>();

	private static final String KEY_RANKING_STATUE = "ranking-statue-lines";
	private static final String KEY_STATS_HOLOGRAM = "stats-hologram-lines";
	private static final String KEY_LOBBY_LIST = "lobby-list";
	private static final String KEY_LOBBY_LIST_ALT = "lobby-list-alt";

	private ConfigLists(){ }

	public static File getFile(){
		return new File(DataFiles.dataFolder, "lines.yml");
	}

	/**
	 * Reads lines.yml. A missing file is written with the present lines; the lists of older
	 * versions are converted into it.
	 */
	public static void load(){
		final File file = getFile();
		final boolean legacyLists = DataFiles.lobbyListFile.exists() || DataFiles.lobbyListAltFile.exists();

		if(file.exists()){
			final YamlConfiguration cfg = new YamlConfiguration();

			try(final Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)){
				cfg.load(reader);
			}catch(Exception e){
				Logger.error("Failed to read " + file.getName() + ": " + e.getMessage(), "Config");
				e.printStackTrace();
				return;
			}

			read(cfg, KEY_RANKING_STATUE, rankingStatueLines);
			read(cfg, KEY_STATS_HOLOGRAM, hologramStatsLines);
			read(cfg, KEY_LOBBY_LIST, lobbyList);
			read(cfg, KEY_LOBBY_LIST_ALT, lobbyListAlt);
		}

		if(legacyLists)
			LobbyListImporter.importLists();

		if(!file.exists() || legacyLists)
			save();
	}

	private static void read(YamlConfiguration cfg, String key, List<MessageBuilder> list){
		if(!cfg.isList(key))
			return;

		final List<MessageBuilder> lines = new ArrayList<>();

		for(String line : cfg.getStringList(key))
			lines.add(MessageBuilder.ofString(line.isEmpty() ? " " : line));

		list.clear();
		list.addAll(lines);
	}

	public static void save(){
		final YamlConfigurationDescriptor cfg = new YamlConfigurationDescriptor();

		cfg.addComment("Lines of the ranking statues. Placeholders: {rank}, {player} and the stats, e.g. {wins}");
		cfg.set(KEY_RANKING_STATUE, toStrings(rankingStatueLines));
		cfg.addEmptyLine();
		cfg.addComment("Lines of the stats holograms. Placeholders: {player}, {uuid}, {world} and the stats, e.g. {kills}");
		cfg.set(KEY_STATS_HOLOGRAM, toStrings(hologramStatsLines));
		cfg.addEmptyLine();
		cfg.addComment("The lobby lists");
		cfg.set(KEY_LOBBY_LIST, toStrings(lobbyList));
		cfg.set(KEY_LOBBY_LIST_ALT, toStrings(lobbyListAlt));

		try{
			cfg.save(getFile());
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static List<String> toStrings(List<MessageBuilder> lines){
		final List<String> list = new ArrayList<>(lines.size());

		for(MessageBuilder line : lines)
			list.add(line.getInputString());

		return list;
	}

	private static List<MessageBuilder> ofStrings(String... lines){
		final List<MessageBuilder> list = new ArrayList<>(lines.length);

		for(String line : Arrays.asList(lines))
			list.add(MessageBuilder.ofString(line));

		return list;
	}
}
