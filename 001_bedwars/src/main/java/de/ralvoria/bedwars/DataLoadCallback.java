/*
 * Callback that receives a loaded value, which may be null, and a loaded flag.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public interface DataLoadCallback<T> {

    public void onDataLoad(@Nullable T data, boolean loaded);
}
