/*
 * Holds a text file as a list of lines in memory. Callers fill the list with add or read it with
 * load, inspect or edit it through values, and write it back with save. The list is shared mutable
 * state, so load and clear discard anything added before.
 */
package de.ralvoria.bedwars.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ConfigFile {
	 
	private File file;
	/**
	 * One entry per line, in file order. values() returns this same list, so changes made through
	 * it are what save writes.
	 */
	private List<String> values = new ArrayList<String>();
	
	public ConfigFile(String file){
		this.file = new File(file);
	}
	
	public ConfigFile(File file){
		this.file = file;
	}
	
	public boolean add(String value){
		return values.add(value);
	}
	
	public List<String> values(){
		return values;
	}
	
	public void save(){
		try{
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
			// A one-based counter lets the loop skip the newline after the last value. For
			// example, three values give three lines joined by two newlines, with no trailing line
			// break.
			int index = 1;
			
			for(String value : values){
				writer.write(value);
				
				if(index != values.size())
					writer.newLine();
				
				index++;
			}
			
			writer.close();
			
			return;
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	public void load(){
		readWithEncoding(true);
	}
	
	/**
	 * With true the file is decoded as UTF-8, otherwise with the platform default charset. If
	 * opening fails under UTF-8, the method calls itself again without an explicit charset.
	 */
	public void readWithEncoding(boolean encoding){
		BufferedReader reader = null;
		
		try{
			if(!encoding)
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			else
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		}catch(Exception e){
			if(!encoding)
				e.printStackTrace();
			else
				readWithEncoding(false);
		}
		
		// The old lines are dropped before reading, so a load replaces the content instead of
		// appending to it.
		clear();
		
		if(reader == null)
			return;
		
		String nextLine = null;
		
		try{
			while((nextLine = reader.readLine()) != null)
				values.add(nextLine);
			
			reader.close();
			
			return;
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	public void clear(){
		values.clear();
	}
	
	public boolean exists(){
		return file.exists();
	}
}
