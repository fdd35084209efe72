/*
 * Stream and file helpers for the plugin: bounded reads into a growing array, buffered copies,
 * quiet closing, recursive deletion, copying bundled resources to disk, and orderly executor
 * shutdown. Resource extraction runs tryExtractResource, which wraps the throwing extractResource,
 * which copies through copy and copyLarge. IOException from stream calls is rethrown unchecked
 * through @SneakyThrows rather than declared.
 */
package de.ralvoria.bedwars;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import lombok.SneakyThrows;

public class IOUtil {

	@SneakyThrows
	public static byte[] readBytes(final InputStream stream, int limit, final boolean failOnPrematureEof){
    byte[] result = new byte[0];
    int totalBytesRead = 0;

    if(limit == -1)
      limit = Integer.MAX_VALUE;

    int n;

    while(totalBytesRead < limit){
        final int bytesLeft;

        if (totalBytesRead >= result.length){
            bytesLeft = Math.min(limit - totalBytesRead, result.length + 1024);

            if (result.length < totalBytesRead + bytesLeft)
                result = Arrays.copyOf(result, totalBytesRead + bytesLeft);
        } else
            bytesLeft = result.length - totalBytesRead;

        n = stream.read(result, totalBytesRead, bytesLeft);

        // Premature EOF fails only when a real limit was given; otherwise the array is trimmed to
        // the bytes actually read.
        if(n < 0){ // EOF
            if (failOnPrematureEof && limit != Integer.MAX_VALUE)
                throw new EOFException("Detect premature EOF");

            if (result.length != totalBytesRead)
                result = Arrays.copyOf(result, totalBytesRead);

            break;
        }

        totalBytesRead += n;
    }

    return result;
	}

	public static int copy(final InputStream input, final OutputStream output) {
		final long count = copyLarge(input, output);
		// By this point every byte has already been written; -1 only reports that the count does
		// not fit in an int.
		if(count > Integer.MAX_VALUE)
			return -1;
    return (int) count;
	}

	public static long copyLarge(final InputStream input, final OutputStream output) {
		return copyLarge(input, output, new byte[4096]);
	}

	@SneakyThrows
	public static long copyLarge(final InputStream input, final OutputStream output, final byte[] buffer) {
    long count = 0L;
    int n;
    // Neither stream is flushed or closed here; the caller owns both.
    while(-1 != (n = input.read(buffer))){
        output.write(buffer, 0, n);
        count += n;
    }
    return count;
	}

	public static void closeQuietly(final Closeable closeable) {
		try{
			if(closeable != null)
				closeable.close();
		} catch (final IOException e) {}
	}

  public static void deleteRecursively(final File file){
    if(!file.exists())
      return;

    // Children are deleted first so that each directory is empty when its own delete runs.
    if(file.isDirectory())
      for(final File child : file.listFiles())
        deleteRecursively(child);

    file.delete();
  }

  public static boolean extractResource(final String path, final File dst){
    return tryExtractResource(path, dst, false);
  }

  public static boolean tryExtractResource(final String path, final File dst, final boolean overrideExisting){
    try {
      return extractResource(path, dst, overrideExisting);
    } catch(Exception e){
      Logger.getLogger("IOUtil").log(Level.SEVERE, "Failed to copy to " + dst.getPath() + " (Possibly permission problems / out of storage?)", e);
      return false;
    }
  }

  @SneakyThrows
  public static boolean extractResource(final String path, final File dst, final boolean overrideExisting){
    // An existing but empty file counts as missing and is overwritten.
    if(!overrideExisting && dst.exists() && dst.length() > 0) // no override
      return false;

    try (final InputStream src = MBedwars.instance.getResource(path)){
      if(src == null){
        Logger.log("Your plugin seems to be broken (Failed to find internal file " + path + ")");
        return false;
      }

      // Parent directories must exist before FileOutputStream can create dst.
      dst.getParentFile().mkdirs();

      try (final FileOutputStream out = new FileOutputStream(dst)){
        IOUtil.copy(src, out);
      }

      return true;
    }
  }

  /**
   * Takes no new tasks and waits up to 1 second for the queued ones, then interrupts the tasks and
   * waits up to 9 more seconds.
   */
  public static void shutdownAndAwait(final ExecutorService threadPool){
    threadPool.shutdown();
    try {
      if(!threadPool.awaitTermination(1, TimeUnit.SECONDS)){
        threadPool.shutdownNow();
        threadPool.awaitTermination(9, TimeUnit.SECONDS);
      }
    } catch(InterruptedException e){
      threadPool.shutdownNow();
    }
  }
}
