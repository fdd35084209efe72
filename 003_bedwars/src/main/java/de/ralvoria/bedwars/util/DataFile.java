/*
 * Wraps a File with existence checks and opens buffered read or write streams on it, returning
 * null instead of throwing when opening fails; WriteMode chooses whether writes replace or append
 * to the content.
 */
package de.ralvoria.bedwars.util;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;
import de.ralvoria.sbenlib.util.BufferedReadStream;
import de.ralvoria.sbenlib.util.BufferedWriteStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DataFile {

	private final File file;
	public boolean createOnWrite = false;

	public DataFile(final File file){
		this.file = file;
	}

	public boolean exists(){
		return this.file.exists();
	}

	public boolean createIfMissing(){
		if(exists())
			return false;

		try {
			// True only when this call created the file; false if it already existed or creation
			// failed.
			return this.file.createNewFile();
		}catch(IOException e){
			e.printStackTrace();
			return false;
		}
	}

	@Nullable
	public BufferedReadStream openRead(){
		try {
			return new BufferedReadStream(new FileInputStream(this.file));
		}catch(IOException e){
			return null;
		}
	}

	@Nullable
	public BufferedWriteStream openAppend(){
		return openWrite(WriteMode.APPEND);
	}

	@Nullable
	public BufferedWriteStream openWrite(WriteMode mode){
		try {
			if(mode == WriteMode.CLEAR){
				// CLEAR deletes and recreates the file, then opens it without append, so writing
				// starts from an empty file.
				this.file.delete();
				this.file.createNewFile();
			}

			return new BufferedWriteStream(new FileOutputStream(this.file, mode == WriteMode.APPEND));
		}catch(IOException e){
			return null;
		}
	}

	public File getFile(){
		return this.file;
	}

	public enum WriteMode {
		CLEAR, APPEND;
	}
}
