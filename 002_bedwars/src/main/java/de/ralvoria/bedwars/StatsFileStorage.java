package de.ralvoria.bedwars;

import de.ralvoria.bedwars.game.playerdata.PlayerProperties;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.CloseableIterator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Handles local files: it converts old per-player .yml stats into the newer files, walks the
 * players folder for UUIDs, counts players through statsIndex and deletes stored player data.
 * Conversion, counting and purging run on tasks started through runAsync and report through logs
 * or callbacks. purgeAll drives iterateUuids, calls purgeData for each UUID, then clears the index
 * entries in bulk. Several interface methods have nothing to do locally and are left empty.
 */
class StatsFileStorage extends StorageHandler<LocalDataStorage> implements StorageHandler.LockStore {

	StatsFileStorage(final LocalDataStorage connector) {
		super(connector);
	}

	void convertLegacyStats() {
		// Returns before scheduling anything when there is no legacy folder, so no task is
		// started.
		if (!BedwarsGlobals.playerStatsFolder.exists())
			return;

		this.runAsync(() -> {
			final long started = System.currentTimeMillis();
			// A legacy name is a 36-character UUID plus .yml, 40 characters in all; any other file
			// in the folder is ignored.
			File[] files = Arrays.stream(BedwarsGlobals.playerStatsFolder.listFiles())
					.filter(file -> file.isFile() && file.getName().endsWith(".yml") && file.getName().length() == 40)
					.toArray(l -> new File[l]);
			long lastInfo = System.currentTimeMillis();
			int converted = 0;

			// we have nothing to convert
			if (files.length == 0)
				return;

			// notify
			Logger.warn("Converting " + files.length + " stats to the new system...\nDO NOT STOP/RELOAD THE SERVER OR THE PLUGIN DURING THE PROCESS!");

			for (int i = 0; i < files.length; ++i) {
				final File file = files[i];

				// Progress is logged at most once every 2000 ms; i + 1 counts the file that is
				// about to be converted.
				if ((System.currentTimeMillis() - lastInfo) >= 2_000L) {
					lastInfo = System.currentTimeMillis();
					Logger.info("Converted " + (i + 1) + "/" + files.length + " stats...");
				}

				try {
					// A name that is not a UUID throws here, so the file is logged as failed and
					// kept.
					UUID uuid = UUID.fromString(file.getName().replace(".yml", ""));
					File statsTarget = FileStoreBase.getStatsFile(uuid, false);
					File propertiesTarget = FileStoreBase.getPropertiesFile(uuid, false);

					Map.Entry<PlayerStatsData, PlayerProperties> entry = this.connector.getPlayerStats().readLegacyXmlStats(file, uuid);
					
					// New-format files that already exist are never overwritten, yet the legacy
					// file is still deleted once it has been read.
					if (!statsTarget.exists())
						this.connector.getPlayerStats().writeStatsFile(entry.getKey());
					if (!propertiesTarget.exists())
						this.connector.getPlayerProperties().writePropertiesFile(entry.getValue());

					converted += 1;
					file.delete();
				} catch (final Exception e) {
					Logger.error("Failed to convert " + file.getAbsolutePath() + ": Try to repair it or to delete it");
					e.printStackTrace();
				}
			}

			// The legacy folder is removed only when it is empty, so files that failed to convert
			// keep it in place.
			if (BedwarsGlobals.playerStatsFolder.listFiles().length == 0)
				BedwarsGlobals.playerStatsFolder.delete();

			// The failed count is the number of candidate files minus the converted ones.
			Logger.info("Converted " + converted + " stats with success to the new system. " + (files.length - converted) + " failed and need to be fixed manually. Took " + ((System.currentTimeMillis() - started) / 1000.0) + "sec");
		});
	}

	@Override
	public void deletePlayer(final UUID uuid) {
		// no-op for local storage
	}

	// ============================ LockStore ===============================

	@Override
	public CloseableIterator<UUID> iterateUuids() {
		return new CloseableIterator<UUID>() {
			final File rootDir = BedwarsGlobals.playersFolder;
			// Depth-first walk with an explicit stack; each Frame holds one directory listing and
			// the index of its next entry.
			final Stack<Frame> stack = new Stack<>();
			UUID next;
			boolean closed, exhausted;

			@Override
			public void close() throws IOException {
				this.closed = true;
			}

			@Override
			public boolean hasNext() {
				if (this.closed)
					throw new IllegalStateException("Iterator has been closed");
				// A UUID found by an earlier hasNext is kept until next takes it, so repeated
				// hasNext calls skip nothing.
				if (this.next != null)
					return true;
				// Needed because the stack is empty again after the walk, and without this flag
				// the root would be listed and walked a second time.
				if (this.exhausted)
					return false;

				// The root is listed lazily on the first call; a missing or unreadable root yields
				// no UUIDs.
				if (this.stack.isEmpty()) {
					if (!this.rootDir.exists() || !this.rootDir.isDirectory())
						return false;

					final File[] files = this.rootDir.listFiles();
					if (files == null)
						return false;

					this.stack.add(new Frame(files));
				}

				while (!this.stack.isEmpty()) {
					final Frame top = this.stack.peek();

					if (top.index >= top.files.length) {
						this.stack.pop();
						continue;
					}

					final File file = top.files[top.index++];

					if (!file.isDirectory())
						continue;

					// A directory named as a UUID is returned and not entered; other directories
					// are searched inside, so player folders nested at any depth are found.
					if (NumberUtil.isUuid(file.getName())) {
						this.next = UUID.fromString(file.getName());
						return true;
					}

					final File[] nested = file.listFiles();
					if (nested != null)
						this.stack.add(new Frame(nested));
				}

				this.exhausted = true;
				return false;
			}

			public UUID nextUuid() {
				if (this.closed)
					throw new IllegalStateException("Iterator has been closed");
				if (this.exhausted)
					throw new NoSuchElementException();

				// Calls hasNext itself, so next also works without a preceding hasNext.
				if (this.next == null && !this.hasNext())
					throw new NoSuchElementException();

				final UUID result = this.next;
				this.next = null;
				return result;
			}

			@Override
			public UUID next() {
				return nextUuid();
			}

			class Frame {
				File[] files;
				int index;

				Frame(final File[] files) {
					this.files = files;
				}
			}
		};
	}

	@Override
	public void countPlayers(final Consumer<Integer> consumer) {
		this.runAsync(() -> {
			int count = 0;

			try {
				// On IOException the consumer still gets 0; it is called on the async task, not on
				// the caller's thread.
				count = this.connector.statsIndex.countPlayers();
			} catch (final IOException e) {
				e.printStackTrace();
			}

			consumer.accept(count);
		});
	}

	@Override
	public void flushAll() {
		// no-op for local storage
	}

	@Override
	public void setServerName(final String name) {
		// no-op for local storage
	}

	@Override
	public void purgePlayer(final UUID playerUUID, final boolean stats, final boolean achievements, final boolean properties, @Nullable final Consumer<Boolean> callback) {
		this.runAsync(() -> {
			boolean success = false;

			try {
				// purgeData catches every exception, so the callback always runs with its result.
				success = this.purgeData(playerUUID, stats, properties, achievements);
			} finally {
				if (callback != null)
					callback.accept(success);
			}
		});
	}

	@Override
	public void purgeAll(final boolean stats, final boolean achievements, final boolean properties, @Nullable final Consumer<Boolean> callback) {
		this.runAsync(() -> {
			boolean success = false;

			// try-with-resources closes the iterator; success only means the walk and the index
			// clears finished without an IOException, since the result of each purgeData is not
			// collected.
			try (final CloseableIterator<UUID> iterator = iterateUuids()) {
				while (iterator.hasNext())
					this.purgeData(iterator.next(), stats, properties, achievements);

				// The index is cleared in bulk after the per-player files; no index call is made
				// for properties.
				if (stats)
					this.connector.statsIndex.clearIndexAndStats();

				if (achievements)
					this.connector.statsIndex.clearPlayerInfo();

				success = true;
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				if (callback != null)
					callback.accept(success);
			}
		});
	}

	/**
	 * Errors are logged and swallowed, so one player cannot stop a global purge; then it returns false.
	 */
	private boolean purgeData(final UUID playerUUID, final boolean stats, final boolean properties, final boolean achievements) {
		// The parameter order here is stats, properties, achievements, unlike the public methods,
		// and both callers pass them in that order. Index entries are removed only after every
		// file delete succeeded; an exception skips them and returns false.
		try {
			// delete the files
			if (stats)
				FileIO.deleteRecursively(FileStoreBase.getStatsFile(playerUUID, false));
			if (properties)
				FileIO.deleteRecursively(FileStoreBase.getPropertiesFile(playerUUID, false));
			if (achievements)
				FileIO.deleteRecursively(FileStoreBase.getAchievementsFile(playerUUID, false));

			// delete the player directory if empty
			{
				// The player folder is removed only once it is empty, so files of components not
				// being purged keep it.
				final File folder = BedwarsGlobals.getPlayerFolder(playerUUID, false);

				if (folder.exists() && folder.list().length == 0)
					folder.delete();
			}

			// remove the uuid from the index
			if (stats)
				this.connector.statsIndex.deleteStats(playerUUID);
			if (achievements)
				this.connector.statsIndex.deletePlayerInfo(playerUUID);
			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
