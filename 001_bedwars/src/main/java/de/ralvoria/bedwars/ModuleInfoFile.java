/*
 * Holds an in-memory list of ModuleInfo entries backed by a JSON file with a "modules" array of
 * id/name/version/checksum objects. load replaces the list with the file's contents. save writes a
 * hidden temp file first and then moves it over the target. add keeps ids unique by replacing any
 * entry that has the same id.
 */
package de.ralvoria.bedwars;

import com.google.common.io.Files;

import de.ralvoria.bedwars.libraries.com.google.gson.Gson;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonArray;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonElement;
import de.ralvoria.bedwars.libraries.com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ModuleInfoFile {

	private final File file;
	private final List<ModuleInfo> modules = new ArrayList<>();
	
	public ModuleInfoFile(File file){
		this.file = file;
	}
	
	public void load() throws IOException{
		// The list is cleared first, so a missing or empty file leaves no entries.
		this.modules.clear();
		
		if(!this.file.exists())
			return;
		// A temp file left over from an earlier save that never reached the move is deleted.
		this.getTempFile().delete();
		
		try(FileReader r = new FileReader(file)){
			final JsonObject json = ConfigUtil.GSON.fromJson(r, JsonObject.class);
			
			// Gson returns null for an empty file.
			if(json == null)
				return;
			
			final JsonArray jarr = json.getAsJsonArray("modules");
			
			if(jarr == null)
				return;
			
			for(JsonElement je : jarr){
				// A non-object element or a missing key throws, which aborts load with only the
				// entries read so far.
				final JsonObject jobj = je.getAsJsonObject();
				final ModuleInfo info = new ModuleInfo();
				
				// read properties
				info.id = jobj.get("id").getAsShort();
				info.name = jobj.get("name").getAsString();
				info.version = jobj.get("version").getAsInt();
				info.checksum = jobj.get("checksum").getAsLong();
				
				// add as module
				this.modules.add(info);
			}
		}
	}
	
	public void save() throws IOException{
		final Gson gson = ConfigUtil.PRETTY_GSON;
		// For info.json, the temp file is .info.json.tmp in the same folder; a partly written file
		// therefore never replaces the target.
		final File tmpFile = this.getTempFile();
		
		try(FileWriter w = new FileWriter(tmpFile)){
			final JsonObject json = new JsonObject();
			final JsonArray jarr = new JsonArray();
			
			for(ModuleInfo info : this.modules){
				final JsonObject jobj = new JsonObject();
				
				// write properties
				jobj.addProperty("id", info.id);
				jobj.addProperty("name", info.name);
				jobj.addProperty("version", info.version);
				jobj.addProperty("checksum", info.checksum);
				
				// add into array
				jarr.add(jobj);
			}
			
			// add array
			json.add("modules", jarr);
			
			// write file
			gson.toJson(json, w);
		}
		
		// move file into the destiny path
		Files.move(tmpFile, this.file);
	}
	
	public Collection<ModuleInfo> getAll(){
		// Returns the live list, so removing through its iterator changes the registry;
		// ModuleManager.cleanUp depends on this.
		return this.modules;
	}
	
	public void add(ModuleInfo info){
		// Removing first keeps at most one entry per id; a newer info replaces the older one.
		this.removeById(info.id);
		
		this.modules.add(info);
	}

	public boolean removeById(int id){
		// Stops at the first match, so the list is never iterated again after a removal.
		for(ModuleInfo info : this.modules){
			if(info.id == id){
				this.modules.remove(info);
				return true;
			}
		}
		
		return false;
	}
	
	private File getTempFile(){
		return new File(this.file.getParentFile(), "." + this.file.getName() + ".tmp");
	}
	
	public boolean remove(ModuleInfo info){
		return this.modules.remove(info);
	}
	
}
