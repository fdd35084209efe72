/*
 * Receives the result of a load: the value, which may be null, plus the isNew flag supplied by the
 * loader.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public interface DataLoadCallback<T> {

	void onDataLoad(@Nullable T data, boolean isNew);

}
