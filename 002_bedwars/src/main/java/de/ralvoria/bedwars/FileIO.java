/*
 * Static file and stream helpers: bounded stream reads, stream copying, recursive deletion,
 * copying bundled plugin resources to disk, executor shutdown, and reading and writing a file
 * through a sibling name.tmp copy. writeFileAtomically fills name.tmp first and only then copies
 * it over the real file. readFileWithBackup reads whichever of the two files is larger and, if
 * that was the temp copy, copies it back over the real file, so an interrupted write still leaves
 * a readable copy.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.tools.ThrowingConsumer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class FileIO {

    /**
     * Reads up to maxLengthOrNoLimit bytes, where -1 means no limit. When the array is full it
     * grows by its own length plus 1024, capped at the limit: 0, then 1024, then 3072, then 7168.
     * A short read simply continues into the free space. With a limit of 0 the loop is skipped and
     * an empty array is returned.
     */
    public static byte[] readBytes(InputStream inputStream, int maxLengthOrNoLimit, boolean failOnEOF) throws IOException {
        byte[] bytes = new byte[0];

        if (maxLengthOrNoLimit == -1)
            maxLengthOrNoLimit = Integer.MAX_VALUE;

        int pos = 0;

        while (pos < maxLengthOrNoLimit) {
            int bytesToRead;

            if (pos >= bytes.length) {
                bytesToRead = Math.min(maxLengthOrNoLimit - pos, bytes.length + 1024);

                if (bytes.length < pos + bytesToRead)
                    bytes = Arrays.copyOf(bytes, pos + bytesToRead);

            } else bytesToRead = bytes.length - pos;

            int read = inputStream.read(bytes, pos, bytesToRead);

            // At end of stream, failOnEOF throws only when a real limit was given and not yet
            // reached; otherwise the array is trimmed to the bytes actually read.
            if (read < 0) {
                if (failOnEOF && maxLengthOrNoLimit != Integer.MAX_VALUE)
                    throw new EOFException("Detect premature EOF");

                if (bytes.length != pos)
                    bytes = Arrays.copyOf(bytes, pos);

                break;
            }

            pos += read;
        }

        return bytes;
    }

    public static int copy(InputStream input, OutputStream output) throws IOException {
        long count = copyStream(input, output);
        // Returns -1 rather than a wrapped-around negative count when more than Integer.MAX_VALUE
        // bytes were copied.
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static long copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buf = new byte[4096];
        return copyStreamWithBuffer(input, output, buf);
    }

    /**
     * Copies until read returns -1 and neither flushes nor closes either stream, so the caller
     * owns both.
     */
    public static long copyStreamWithBuffer(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        long count = 0;
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static String stripExtension(String path) {
        // Removes the last dot and the characters after it, so world.yml becomes world. A name
        // with no dot, or one ending in a dot, is returned unchanged.
        return path.replaceFirst("[.][^.]+$", "");
    }

    public static void closeQuietly(Closeable o) {
        try {
            if (o != null)
                o.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Deletes the children before the entry itself, because File.delete fails on a non-empty
     * directory; failed deletes are not reported.
     */
    public static void deleteRecursively(File entry) {
        if (!entry.exists())
            return;

        if (entry.isDirectory()) {
            for (File nested : entry.listFiles())
                deleteRecursively(nested);
        }

        entry.delete();
    }

    public static boolean extractResource(String path, File outputFile) {
        return extractResourceLogged(path, outputFile, false);
    }

    /**
     * Turns any exception from extractResourceOverwrite into a logged error and a false result.
     */
    public static boolean extractResourceLogged(String path, File outputFile, boolean overwrite) {
        try {
            return extractResourceOverwrite(path, outputFile, overwrite);

        } catch (Exception e) {
            Logger.getLogger("IOUtil").log(
                    Level.SEVERE,
                    "Failed to copy to " + outputFile.getPath() + " (Possibly permission problems / out of storage?)",
                    e
            );
            return false;
        }
    }

    public static boolean extractResourceOverwrite(String resourcePath, File file, boolean overwrite) throws IOException {
        // Returns false without touching an existing non-empty file unless overwrite is set; an
        // existing empty file gets replaced.
        if (!overwrite && file.exists() && file.length() > 0)
            return false;

        try (InputStream inputStream = MBedwars.instance.getResource(resourcePath)) {
            if (inputStream == null) {
                Logger.error("Your plugin seems to be broken (Failed to find internal file " + resourcePath + ")");
                return false;
            }

            // Parent folders are created only after the resource is known to exist.
            file.getParentFile().mkdirs();
            try (FileOutputStream outStream = new FileOutputStream(file)) {
                copy(inputStream, outStream);
            }
            return true;
        }
    }

    /**
     * Takes no new tasks and waits up to 1 second for the queued ones, then interrupts running
     * tasks and waits up to 9 more, about 10 seconds at most.
     */
    public static void shutdownExecutor(ExecutorService executorService) {
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(1, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
                executorService.awaitTermination(9, TimeUnit.SECONDS);
            }
        } catch (InterruptedException ie) {
            // An interrupt while waiting skips the remaining wait and interrupts the running tasks
            // at once.
            executorService.shutdownNow();
        }
    }

    /**
     * Returns true when a file was read, and false when neither the file nor its temp copy exists
     * or when reading threw; exceptions are printed, not rethrown.
     */
    public static boolean readFileSafely(File file, ThrowingConsumer<BufferedReader> consumer) {
        try {
            return readFileWithBackup(file, consumer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean readFileWithBackup(File file, ThrowingConsumer<BufferedReader> consumer) throws Exception {
        File backupFile = tempFileOf(file);
        long dataSize = -1;
        long backupDataSize = -1;

        // check if one of the two files even exists
        {
            if (file.exists() && file.isFile()) {
                dataSize = file.length();
            }
            if (backupFile.exists() && backupFile.isFile()) {
                backupDataSize = backupFile.length();
            }

            if (dataSize == -1 && backupDataSize == -1) {
                return false;
            }
        }

        // if db was corrupted, get the non-corrupted db
        File source;
        {
            // get the bigger file
            source = (dataSize >= backupDataSize)? file : backupFile;
        }

        // Reads the larger of the file and name.tmp, choosing the real file on a tie. Example: a
        // write stopped after name.tmp got 512 bytes while the real file holds 300, so name.tmp is
        // read.
        try (BufferedReader reader = Files.newBufferedReader(source.toPath())) {
            consumer.accept(reader);

        } finally {
            // if there is still the backupfile, then assume that either there was a recover or that everything went fine
            // -> copy (overwrite) the new db to the official db and delete backup file
            if (backupFile.exists()) {
                // This runs even when the consumer throws. A temp copy that was the source is
                // copied over the real file, and the temp file is deleted either way, so the next
                // read sees only the real file.
                if (source == backupFile)
                    Files.copy(backupFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                backupFile.delete();
            }
        }

        return true;
    }

    public static void writeFileSafely(File file, ThrowingConsumer<BufferedWriter> consumer) {
        try {
            writeFileAtomically(file, consumer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The consumer writes into name.tmp, and the real file is replaced only after the writer has
     * closed without error. If the consumer or the close fails, the temp file is deleted and the
     * exception rethrown, leaving the real file as it was.
     */
    public static void writeFileAtomically(File file, ThrowingConsumer<BufferedWriter> consumer) throws Exception {
        File backupFile = tempFileOf(file);

        file.getParentFile().mkdirs();

        try (BufferedWriter writer = Files.newBufferedWriter(backupFile.toPath())) {
            consumer.accept(writer);

        } catch (Exception e) {
            backupFile.delete();
            throw e;
        }

        // copy (overwrite) the written temp file to the official file and delete the temp file
        Files.copy(backupFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // If the process stops between the copy and this delete, readFileWithBackup later finds
        // both files and reads the larger one.
        backupFile.delete();
    }

    private static File tempFileOf(File file) {
        return new File(file.getParentFile(), file.getName() + ".tmp");
    }

}
