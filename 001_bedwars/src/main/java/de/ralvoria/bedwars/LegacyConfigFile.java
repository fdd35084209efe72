/*
 * Holds the lines of one legacy text file in memory. load reads the whole file into the list,
 * replacing what was there, and values exposes that same list. exists and delete act on the file
 * itself.
 */
package de.ralvoria.bedwars;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class LegacyConfigFile {

	/**
	 * values returns this list itself, so lines added by addLine or load are visible to any caller
	 * holding it.
	 */
	private final List<String> lines = new ArrayList<>();
	private final File file;

	public LegacyConfigFile(File file){
		this.file = file;
	}

	public boolean addLine(String line){
		return lines.add(line);
	}

	public List<String> values(){
		return lines;
	}

	public boolean load(){
		return readLines(true);
	}

	/**
	 * Tries UTF-8 first and retries once with the platform default charset when opening
	 * the file throws or bad bytes are found while reading. Returns false when the file can't be
	 * read.
	 */
	private boolean readLines(boolean UTF8){
		BufferedReader br = null;

		try{
			// A decoder from newDecoder reports malformed bytes as CharacterCodingException
			// instead of replacing them, and that exception triggers the fallback below.
			if(!UTF8)
				br = new BufferedReader(new InputStreamReader(Files.newInputStream(this.file.toPath())));
			else
				br = new BufferedReader(new InputStreamReader(Files.newInputStream(this.file.toPath()), StandardCharsets.UTF_8.newDecoder()));
		}catch(Exception e){
			if(!UTF8)
				e.printStackTrace();
			else
				return readLines(false);

			return false;
		}

		String s = null;

		// The list is cleared only after opening succeeds, so a retry starts empty rather than
		// appending to lines read before a decoding error.
		clear();

		try{
			while((s = br.readLine()) != null)
				lines.add(s);

			br.close();
		}catch(IOException e){
			if(UTF8 && e instanceof CharacterCodingException){
				try{
					br.close();
				}catch(IOException ignored){
				}
				return readLines(false);
			}else
				e.printStackTrace();

			return false;
		}

		return true;
	}

	private void clear(){
		lines.clear();
	}

	public boolean exists(){
		return file.exists();
	}

	public void delete(){
		file.delete();
	}
}
