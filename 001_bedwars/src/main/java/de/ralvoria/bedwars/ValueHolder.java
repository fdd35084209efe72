/*
 * Abstract holder of one nullable value that the subclass's isSupported checks on every set, with
 * byte-array conversion left to subclasses; ByteValueHolder keeps its own byte array for that.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.bedwars.tools.Validate;

public abstract class ValueHolder {
	
	private volatile Object value;
	
	public ValueHolder(@Nullable Object value) {
		// Calls the overridable isSupported during construction, before subclass fields are
		// assigned.
		setValue(value);
	}
	
	public abstract boolean isSupported(Object value);
	
	public void setValue(@Nullable Object value) {
		// Null is always accepted; any other value must pass isSupported.
		Validate.isTrue(value == null || isSupported(value), "Object not supported");
		this.value = value;
	}
	
	@Nullable
	public Object get() {
		return value;
	}
	
	public boolean isPresent() {
		return value != null;
	}
	
	public abstract byte[] getBytes();
	public abstract void setBytes(byte[] bytes);
	
	public static class ByteValueHolder extends ValueHolder {
		
		private byte[] value;
		
		public ByteValueHolder(@Nullable Object value) {
			super(value);
		}
		
		@Override
		public boolean isSupported(Object value) {
			return false;
		}
		
		@Override
		public byte[] getBytes() {
			// Bytes that were never set read as an empty array, never as null.
			return value != null ? value : new byte[0];
		}
		
		@Override
		public void setBytes(byte[] value) {
			this.value = value;
		}
	}
}
