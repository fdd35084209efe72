/*
 * Holds an optional value that subclasses check for support and convert to and from a byte array.
 * The abstract base stores the value and runs every assignment, including the one in the
 * constructor, through `isSupported`. `ByteArrayDataValue` is the one concrete subclass. It keeps
 * its serialized bytes in a separate field that only `fromBytes` and `toBytes` touch.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

import java.io.IOException;

public abstract class DataValue {

	private Object storedValue;

	public DataValue(@Nullable Object storedValue){
		setValue(storedValue);
	}

	/**
	 * A null value always passes the check. A non-null value must satisfy the subclass's
	 * `isSupported` before it replaces the stored one.
	 */
	public void setValue(@Nullable Object storedValue){
		Validate.isTrue(storedValue == null || isSupported(storedValue), "Object not supported");

		this.storedValue = storedValue;
	}

	@Nullable
	public Object get(){
		return this.storedValue;
	}

	public boolean isPresent(){
		return this.storedValue != null;
	}

	public abstract boolean isSupported(Object obj);

	public abstract byte[] toBytes() throws IOException;

	public abstract void fromBytes(byte[] bytes) throws IOException;

	public static class ByteArrayDataValue extends DataValue {

		// can be null
		private byte[] bytes;

		public ByteArrayDataValue(@Nullable Object obj){
			super(obj);
		}

		/**
		 * Always false, so null is the only value `setValue` can accept here.
		 */
		@Override
		public boolean isSupported(Object obj){
			return false;
		}

		@Override
		public byte[] toBytes() throws IOException {
			// Returns a zero-length array until `fromBytes` has stored something. The array is
			// handed back as held, not copied.
			return bytes == null ? new byte[0]: bytes;
		}

		@Override
		public void fromBytes(byte[] src) throws IOException {
			bytes = src;
		}
	}
}
