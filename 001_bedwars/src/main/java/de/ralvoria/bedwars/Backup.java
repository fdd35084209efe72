/*
 * Zips the data folder into a named archive in the backups folder, and restores a data folder by
 * unpacking such an archive. createBackup walks the data tree recursively through zipDirectory and
 * skips the backups folder, so no archive holds other archives. restoreBackup first copies the
 * current data to the pre-restore folder, then clears the data folder and backup parent folder,
 * keeping only the backups folder, and then extracts every entry. listBackups builds Backup
 * objects from the .zip names found on disk.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public class Backup {
	
	@Getter private final File file;
	@Getter private final String name;
	
	public Backup(String name) {
		// The archive path is fixed at construction; the name "daily" maps to daily.zip in the
		// backups folder.
		this.file = new File(DataFiles.backupsFolder, name + ".zip");
		this.name = name;
	}
	
	@Nullable
	public Long createBackup() {
		// An existing archive is never overwritten; null signals that, and also a failed zip.
		if (this.file.exists())
			return null;
		
		final long start = System.currentTimeMillis();
		
		try (final ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(this.file.toPath()))) {
			// Deflate level 5 on the 0–9 scale balances speed against size.
			out.setLevel(5);
			zipDirectory(DataFiles.dataFolder, out);
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written archive is removed, so a later createBackup with this name is not
			// refused by the exists check.
			this.file.delete();
			return null;
		}
		
		// Elapsed milliseconds, returned only when zipping succeeded.
		return System.currentTimeMillis() - start;
	}
	
	@SneakyThrows
	private void zipDirectory(File dir, ZipOutputStream out) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				// Absolute paths are compared so the backups folder, with the archive being
				// written, is not zipped into itself.
				if (!f.getAbsolutePath().equals(DataFiles.backupsFolder.getAbsolutePath()))
					zipDirectory(f, out);
			} else {
				// Entry names come from ConfigUtil.relativePath, and restoreBackup resolves them
				// against the data folder, so both sides must share that base.
				out.putNextEntry(new ZipEntry(ConfigUtil.relativePath(f)));
				
				final FileInputStream in = new FileInputStream(f);
				final byte[] b = new byte[1024];
				
				int c;
				// Copies in 1024-byte chunks until read reports no more bytes.
				while ((c = in.read(b)) > 0)
					out.write(b, 0, c);
				
				in.close();
			}
		}
	}
	
	public boolean restoreBackup() {
		try {
			// copy the current data folder aside
			IOUtil.deleteRecursively(DataFiles.preRestoreFolder);
			
			// The copy is taken before anything is deleted, so the current state survives a failed
			// extraction.
			FileUtils.copyDirectory(DataFiles.dataFolder, DataFiles.preRestoreFolder);
			
			// delete all files in the data folder (except the backup parent folder)
			for (File f : DataFiles.dataFolder.listFiles()) {
				if (!f.getName().equals(DataFiles.backupParentFolder.getName()))
					IOUtil.deleteRecursively(f);
			}
			
			// delete all files in the backup parent folder (except the backups folder)
			for (File f : DataFiles.backupParentFolder.listFiles()) {
				if (!f.getName().equals(DataFiles.backupsFolder.getName()))
					IOUtil.deleteRecursively(f);
			}
			
			// copy back files in archive
			final ZipFile zipFile = new ZipFile(this.file);
			final Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				final File entryDestination = new File(DataFiles.dataFolder,  entry.getName());
				
				// Canonical paths resolve ".." segments, so an entry such as "../x" resolves
				// outside the folder and aborts the restore.
				if (!isInside(DataFiles.dataFolder, entryDestination))
					throw new IOException("Archive entry is outside of the data folder: " + entry.getName());
				
				FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), entryDestination);
			}
			
			zipFile.close();
			
			return true;
		} catch (Exception e) {
			// Any failure, including the outside-path IOException, yields false; files already
			// deleted or extracted stay as they are.
			return false;
		}
	}
	
	private static boolean isInside(File base, File file) throws IOException {
		// Path.startsWith compares whole name elements, so /data2 does not count as inside /data.
		return file.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
	}
	
	public static Backup[] listBackups() {
		final List<Backup> out = new ArrayList<>();
		
		for (File f : DataFiles.backupsFolder.listFiles()) {
			if (f.getName().endsWith(".zip"))
				out.add(new Backup(f.getName().substring(0, f.getName().length() - 4)));
		}
		
		return out.toArray(new Backup[0]);
	}
}
