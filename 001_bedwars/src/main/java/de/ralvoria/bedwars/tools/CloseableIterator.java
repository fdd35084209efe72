package de.ralvoria.bedwars.tools;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator that holds resources (a connection, a cursor, open files) until it is closed.
 * Use it in try-with-resources.
 */
public interface CloseableIterator<E> extends Iterator<E>, Closeable {

	/**
	 * Narrows Closeable's contract to IOException so that try-with-resources has only that to
	 * handle.
	 */
	@Override
	void close() throws IOException;


	/**
	 * An iterator with nothing in it and nothing to release; returned when opening the real one
	 * failed.
	 */
	public static class AlwaysClosed<E> implements CloseableIterator<E> {

		@Override
		public boolean hasNext() {
			// Never has an element, so next always throws, as the Iterator contract demands.
			return false;
		}

		@Override
		public E next() {
			throw new NoSuchElementException();
		}

		@Override
		public void close() { }
	}
}
