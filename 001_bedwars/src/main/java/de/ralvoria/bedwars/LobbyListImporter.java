package de.ralvoria.bedwars;

import java.util.List;

/**
 * @deprecated Is only needed for converting lobby list from older versions to the newer version
 */
@Deprecated
public class LobbyListImporter {

	public static void importLists(){
		final LegacyConfigFile listFile = new LegacyConfigFile(DataFiles.lobbyListFile);
		final LegacyConfigFile listAltFile = new LegacyConfigFile(DataFiles.lobbyListAltFile);

		loadList(listFile, ConfigLists.lobbyList);
		loadList(listAltFile, ConfigLists.lobbyListAlt);
	}

	private static void loadList(LegacyConfigFile file, List<MessageBuilder> list){
		if(!file.exists())
			return;

		// An unreadable file is kept, and the list stays as it is.
		if(!file.load())
			return;

		// The existing list is replaced only when the legacy file exists.
		list.clear();

		for(String line: file.values()){
			// Comment lines are skipped even when "#" follows spaces.
			if(line.replace(" ", "").startsWith("#"))
				continue;

			// Empty lines become a single space so they stay as blank lines.
			list.add(MessageBuilder.ofString(!line.isEmpty() ? line : " "));
		}

		file.delete();
	}
}
