/*
 * Possible outcomes of loading an arena file; SUCCESS is the only non-error value.
 */
package de.ralvoria.bedwars;

public enum LoadStatus {
    ERROR_INVALID_MAGIC,
    ERROR_VERSION_TOO_NEW,
    ERROR_VERSION_TOO_OLD,
    ERROR_MINECRAFT_VERSION_UNSUPPORTED,
    ERROR_CORRUPTED,
    ERROR_FILE_NOT_FOUND,
    ERROR_FILE_VERSION_UNSUPPORTED,
    ERROR_UNKNOWN,
    SUCCESS
}
