/*
 * Keeps a text file's lines in an in-memory list. `load` or `read` fills the list from disk,
 * callers change it through `add`, `values` and `clear`, and `save` writes the list back with one
 * entry per line.
 */
package de.ralvoria.bedwars;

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
	 * Reads replace the contents of this list. `values` hands out this same list object, so edits
	 * made through it are exactly what `save` writes.
	 */
	private List<String> lines = new ArrayList<>();
	
	public ConfigFile(String path){
		this.file = new File(path);
	}
	
	public ConfigFile(File file){
		this.file = file;
	}
	
	public boolean add(String a){
		return this.lines.add(a);
	}
	
	public List<String> values(){
		return this.lines;
	}
	
	public void save(){
		try {
			final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.file), StandardCharsets.UTF_8));
			// Counts the lines written so a separator goes between entries but not after the last
			// one: for ["a", "b"] the file holds a, one line separator, then b.
			int i = 1;
			
			for(String line : this.lines){
				writer.write(line);
				
				if(i != this.lines.size())
					writer.newLine();
				
				i++;
			}
			
			writer.close();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void load(){
		read(true);
	}
	
    /**
     * With utf8 true, a failure to open the file retries once with the platform charset. With
     * false, the failure is only printed.
     */
    public void read(final boolean utf8){
    	String line;
        BufferedReader reader = null;
        
        try{
        	if(!utf8)
        		reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.file)));
        	else reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.file), StandardCharsets.UTF_8));
        }catch(Exception e){
        	if(!utf8)
        		e.printStackTrace();
        	else read(false);
        	
        	// no reader available here; the fallback call has already done the reading
        	return;
        }
        
        // The list is cleared only after the reader has opened, so a file that cannot be opened
        // leaves the previous lines in place.
        clear();
        line = null;
        
        try {
            while((line = reader.readLine()) != null)
                lines.add(line);
            
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	public void clear(){
		this.lines.clear();
	}
	
	public boolean exists(){
		return this.file.exists();
	}
	
}
