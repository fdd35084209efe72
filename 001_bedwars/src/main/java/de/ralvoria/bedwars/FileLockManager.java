/*
 * Serializes file access within the process with one fair single-permit semaphore per path, plus
 * an OS lock on the opened channel. lockFile registers the caller in a shared LockEntry under
 * lockMonitor, waits for the permit, opens the channel and returns a LockedFile; closing it
 * releases both, and releaseLock drops the entry once nobody waits. writeFile writes a .tmp
 * sibling first and copies it over the target, while readFileWithRetry reads the longer of the
 * two, so an interrupted write can be recovered. A two-thread pool runs async work, and start must
 * recreate it after shutdown.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.ThrowingConsumer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public class FileLockManager {
	
	/**
	 * Replaced by start after a shutdown; volatile so callers on other threads see the new pool.
	 */
	private volatile ExecutorService executor;
	/**
	 * Read or changed only while holding lockMonitor; an entry stays as long as its waitingCount
	 * is above zero.
	 */
	private final Map<Path, LockEntry> locks = new HashMap<>();
	private final Object lockMonitor = new Object();
	
	public FileLockManager() {
		start();
	}
	
	/**
	 * Makes the storage threads anew where a shutdown ended them, so that an enable after a disable has them.
	 */
	public void start() {
		// A live pool is kept, so repeated calls do nothing.
		if (executor != null && !executor.isShutdown())
			return;
		
		executor = Executors.newFixedThreadPool(2, r -> {
			final ManagedThread thread = new ManagedThread(ManagedThread.ThreadKind.STORAGE_FS, r);
			
			thread.setPriority(Thread.MIN_PRIORITY);
			// Non-daemon threads keep the JVM running until queued storage work has finished.
			thread.setDaemon(false);
			
			return thread;
		});
	}
	
	@SneakyThrows
	public String describeLocks() {
		final StringBuilder out = new StringBuilder();
		
		// write file locks
		synchronized (lockMonitor) {
			if (locks.isEmpty()) {
				out.append("No locks\n");
			} else {
				for (LockEntry entry : locks.values()) {
					// waitingCount includes the holder, so a held lock with one queued caller
					// shows available 0, waiting 2.
					out.append(entry.path.toFile().getCanonicalPath())
						.append(": available ").append(entry.semaphore.availablePermits()).append(", waiting ").append(entry.waitingCount)
						.append("\n");
				}
				out.append("\n\n");
			}
		}
		
		// write thread pool
		final ThreadPoolExecutor threadPool = (ThreadPoolExecutor) this.executor;
		out.append("Active threads: ").append(threadPool.getActiveCount()).append(" / ").append(threadPool.getMaximumPoolSize())
			.append("\n");
		out.append("Queue: ").append(threadPool.getQueue().size())
			.append("\n");
		out.append("Total: ").append(threadPool.getTaskCount())
			.append("\n");
		
		// write stack traces of running file threads
		if (threadPool.getActiveCount() != 0) {
			out.append("\n\nStack traces of active threads:\n");
			
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				final Thread thread = e.getKey();
				
				// print out only if:
				// - runnable
				// - GameThread instance
				// - storage thread name
				if (thread.getState() != Thread.State.RUNNABLE ||
						!(thread instanceof ManagedThread) ||
						!thread.getName().contains("STORAGE_FS"))
					continue;
				
				out.append(thread.getName())
					.append(" (id ").append(thread.getId()).append(")")
					.append("\n");
				
				for (StackTraceElement el : thread.getStackTrace())
					out.append("  ").append(el).append("\n");
				
				out.append("\n");
			}
		}
		
		return out.toString();
	}
	
	public LockedFile lockFile(File file, boolean write) throws IOException {
		FileChannel channel = null;
		LockEntry acquiredLock = null;
		
		try {
			final Path path = file.toPath();
			
			// acquire path lock
			final LockEntry lock;
			
			synchronized (lockMonitor) {
				// Created and counted under the monitor so concurrent callers on one path share the
				// same entry and a release cannot remove it before this caller waits on it.
				// Fairness makes waiters acquire in arrival order.
				lock = locks.computeIfAbsent(path, key -> new LockEntry(path, new Semaphore(1, true), 0));
				lock.waitingCount ++;
			}
			
			// Blocks outside the monitor, so releases and other paths can proceed while this
			// caller waits.
			lock.semaphore.acquire();
			acquiredLock = lock;
			
			// open channel
			if (write) {
				channel = FileChannel.open(
						file.toPath(),
						StandardOpenOption.WRITE, StandardOpenOption.READ, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			} else {
				channel = FileChannel.open(
						file.toPath(),
						StandardOpenOption.WRITE, StandardOpenOption.READ);
			}
			
			// apply lock
			channel.lock();
			
			return new LockedFile(channel, lock);
		} catch (Exception e) {
			// close leaking channel
			try {
				if (channel != null)
					channel.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
			// give the path lock free again
			if (acquiredLock != null)
				releaseLock(acquiredLock);
			
			if (e instanceof IOException)
				throw (IOException) e;
			
			// Other exceptions, such as InterruptedException from acquire, are wrapped so callers
			// see only IOException.
			throw new IOException(e);
		}
	}
	
	/**
	 * The consumer runs on a pool thread and must close the LockedFile itself; if locking fails
	 * the error is only printed and the consumer is not called.
	 */
	public void lockFileAsync(File file, boolean write, Consumer<LockedFile> lockedConsumer) {
		execute(() -> {
			try {
				final LockedFile lock = lockFile(file, write);
				
				lockedConsumer.accept(lock);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}
	
	public void execute(Runnable r) {
		// Work submitted after shutdown is dropped silently until start is called again.
		if (executor.isShutdown())
			return;
		
		executor.submit(r);
	}
	
	public void shutdown() {
		IOUtil.shutdownAndAwait(executor);
	}
	
	public boolean readFile(File file, ThrowingConsumer<BufferedReader> lockedConsumer) {
		return readFileWithRetry(file, lockedConsumer, true);
	}
	
	@SneakyThrows
	private boolean readFileWithRetry(File file, ThrowingConsumer<BufferedReader> lockedConsumer, boolean retryOnFail) {
		final File backup = tempFileFor(file);
		
		// figure out, which file is newer
		final long lengthBackup =
				(backup.exists() && backup.isFile())
				? backup.length()
				: -1L;
		
		final long length =
				(file.exists() && file.isFile())
				? file.length()
				: -1L;
		
		// Neither the file nor its .tmp exists: there is nothing to read.
		if (lengthBackup == -1L && length == -1L)
			return false;
		
		// The longer file wins and ties go to the main file; a main file truncated to 0 bytes next
		// to a 120-byte .tmp selects the .tmp.
		final File fileToLoad =
				(length >= lengthBackup)
				? file
				: backup;
		
		boolean deleteBackupAfter = false;
		
		// read it
		try (LockedFile lock = lockFile(fileToLoad, false)) {
			try (BufferedReader reader = lock.getReader()) {
				lockedConsumer.accept(reader);
			}
			
			// if there is no backup file, then
			// there's nothing left todo.
			// otherwise, we need to copy.
			if (backup.exists()) {
				// copy over file in case we read from backup
				if (fileToLoad == backup) {
					try (LockedFile target = lockFile(file, true)) {
						// Restores the main file from the backup while the backup is still locked;
						// transferTo with an explicit position copies from byte 0 whatever the
						// reader consumed.
						lock.channel.transferTo(0L, lock.channel.size(), target.channel);
					}
				}
				
				// delete the backup after it has been closed
				deleteBackupAfter = true;
			}
		} catch (NoSuchFileException e) {
			// The chosen file vanished between the length check and opening, such as a .tmp
			// deleted by a concurrent writeFile; one retry picks the file again.
			if (retryOnFail)
				return readFileWithRetry(file, lockedConsumer, false);
			return false;
		}
		
		// it's time to clean up
		if (deleteBackupAfter)
			backup.delete();
		
		return true;
	}
	
	@SneakyThrows
	public void writeFile(File file, ThrowingConsumer<BufferedWriter> lockedConsumer) {
		final File backup = tempFileFor(file);
		
		// create directories
		file.getParentFile().mkdirs();
		
		// Locks the .tmp sibling, so the target keeps its old content until the copy below.
		try (LockedFile lock = lockFile(backup, true)) {
			// write data
			try (BufferedWriter writer = lock.getWriter()) {
				lockedConsumer.accept(writer);
			}
			
			// sync changes
			lock.channel.force(false);
			
			// copy back changes
			try (LockedFile target = lockFile(file, true)) {
				lock.copyTo(target);
			}
			
			// clean up
			backup.delete();
		}
	}
	
	@SneakyThrows
	public void moveFile(File fileFrom, File fileTo) {
		if (!fileFrom.exists())
			return;
		
		if (fileFrom.isDirectory()) {
			// Loops until a snapshot finds no lock under the folder, because new locks can appear
			// while it waits on old ones.
			while (true) {
				// increase waiting counts
				final LockEntry[] entries;
				
				synchronized (lockMonitor) {
					entries = locks.values().stream()
						.filter(entry -> entry.path.startsWith(fileFrom.toPath()))
						.toArray(LockEntry[]::new);
					
					for (LockEntry e : entries)
						e.waitingCount ++;
				}
				
				if (entries.length == 0)
					break;
				else {
					// wait until all locks about the folder are resolved.
					// if no new locks have been added in the meantime, then we can start moving the folder
					for (LockEntry e : entries) {
						try {
							// Taking and at once returning each permit waits out its current
							// holder; releaseLock also undoes the waitingCount added above.
							e.semaphore.acquire();
							releaseLock(e);
						} catch (InterruptedException ie) {
						}
					}
				}
			}
			
			FileUtils.moveDirectory(fileFrom, fileTo);
		} else {
			// lock both files
			try (LockedFile fileFromLock = ServiceRegistry.fileLockManager.lockFile(fileFrom, false);
					LockedFile fileToLock = ServiceRegistry.fileLockManager.lockFile(fileTo, true)) {
				// write data
				fileFromLock.copyTo(fileToLock);
			}
			
			// delete old file
			fileFrom.delete();
		}
	}
	
	private void releaseLock(LockEntry lock) {
		// The permit goes back before the count drops; a caller already counted under the monitor
		// keeps the entry, and so the same semaphore, alive.
		lock.semaphore.release();
		
		synchronized (lockMonitor) {
			lock.waitingCount --;
			
			if (lock.waitingCount == 0)
				// cleanup
				locks.remove(lock.path);
		}
	}
	
	private static File tempFileFor(File file) {
		// The backup sibling used for reads and writes: stats.yml pairs with stats.yml.tmp.
		return new File(file.getParentFile(), file.getName() + ".tmp");
	}
	
	@AllArgsConstructor
	static class LockEntry {
		
		final Path path;
		final Semaphore semaphore;
		/**
		 * Holder plus callers blocked on the semaphore, plus moveFile waiters; changed only under
		 * lockMonitor.
		 */
		volatile int waitingCount;
	}
	
	@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
	public class LockedFile implements Closeable {
		
		private final FileChannel channel;
		private final LockEntry lock;
		
		public InputStream getInputStream() {
			// close does nothing, so closing a reader or stream leaves the channel open for
			// LockedFile.close to close and unlock.
			return new FilterInputStream(Channels.newInputStream(channel)) {
				@Override
				public void close() {
				}
			};
		}
		
		public BufferedReader getReader() {
			return new BufferedReader(
					new InputStreamReader(
							getInputStream(),
							StandardCharsets.UTF_8));
		}
		
		public OutputStream getOutputStream() {
			return new FilterOutputStream(Channels.newOutputStream(channel)) {
				@Override
				public void close() {
				}
			};
		}
		
		public BufferedWriter getWriter() {
			return new BufferedWriter(
					new OutputStreamWriter(
							getOutputStream(),
							StandardCharsets.UTF_8));
		}
		
		@Override
		public void close() throws IOException {
			// Closing the channel drops the OS lock; the path permit is returned only after that.
			channel.close();
			releaseLock(lock);
		}
		
		public void closeQuietly() {
			try {
				close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		@SneakyThrows
		public void copyTo(LockedFile target) {
			// Copies the whole source from position 0 into the target; in writeFile and moveFile
			// the target was opened in write mode and so starts empty.
			channel.transferTo(0L, channel.size(), target.channel);
		}
	}
}
