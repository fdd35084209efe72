/*
 * Manages module jars in a folder, tracked by an info.json registry. run loads the registry, drops
 * entries whose jar is missing or has a changed checksum, and deletes leftover temp jars. install
 * writes a jar and registers it. load resolves a DatabaseDriver class, first from its registered
 * module jar and otherwise from the plug-in's own classpath. Registry changes reach disk only when
 * save is called.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import lombok.Getter;

public class ModuleManager {
	
	public static final boolean DEBUG = false;
	
	@Getter
	private final File folder;
	private final ModuleInfoFile registry;
	
	public ModuleManager(){
		this(DataFiles.MODULES_FOLDER);
	}
	
	public ModuleManager(File folder){
		this.folder = folder;
		this.registry = new ModuleInfoFile(new File(folder, "info.json"));
	}
	
	public void run(){
		try{
			this.registry.load();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		this.cleanUp();
	}
	
	public void scheduleUnload(long delay){
		// One-shot task on a new non-daemon timer thread, run after delay milliseconds.
		new Timer(false).schedule(new TimerTask(){
			@Override
			public void run(){
				unloadClassLoaders();
			}
		}, delay);
	}
	
	public void unloadClassLoaders(){
		for(DatabaseDriver dd : DatabaseDriver.values()){
			if(!dd.isLoaded())
				continue;
			
			try{
				((URLClassLoader) dd.getDriverClass().getClassLoader()).close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	public void cleanUp(){
		try{
			// drop entries of modules that are missing or have changed
			for(Iterator<ModuleInfo> it = this.registry.getAll().iterator(); it.hasNext();){
				final ModuleInfo info = it.next();
				final File file = this.getFile(info);
				
				// check if file exists
				if(!file.exists()){
					it.remove();
					continue;
				}
				
				// check if checksum matches
				final long checksum = BitPacking.crc32(Files.readAllBytes(file.toPath()));
				
				if(checksum != info.checksum){
					Logger.info("Marked module \"" + info.name + "\" as obsolete as its checksum has changed");
					it.remove();
				}
			}
			
			// delete all tmp files
			final File[] files = this.folder.listFiles((dir, name) -> name.endsWith(".tmp.jar"));
			
			if(files != null){
				for(File file : files){
					if(file.isFile())
						file.delete();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public boolean isInstalled(short id, int version, long checksum){
		for(ModuleInfo info : this.registry.getAll()){
			// All of id, version and checksum must match; a different version counts as not
			// installed, so install overwrites the jar.
			if(info.id != id || info.version != version || info.checksum != checksum)
				continue;
			
			return true;
		}
		
		return false;
	}
	
	public void install(ModuleInfo info, byte[] data){
		if(this.isInstalled(info.id, info.version, info.checksum))
			return;
		
		try{
			// The jar is created or truncated before the registry entry is replaced; a write
			// failure leaves the registry unchanged.
			Files.write(this.getFile(info).toPath(), data, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
			
			this.registry.add(info);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public Class<?> loadClass(ModuleInfo module, String className, String[] fallbackClasses){
		Logger.info("Loading module \"" + module.name + "\"");
		
		return ReflectionUtil.loadClass(this.getFile(module), className, fallbackClasses, DataFiles.MODULES_FOLDER);
	}

	public boolean load(DatabaseDriver driver){
		// A null driver gives false, and an already loaded driver gives true without any lookup.
		if(driver == null)
			return false;
		else if(driver.isLoaded())
			return true;
		
		// No registry entry means no module jar is installed: the driver is then used only where
		// the plug-in's own jar holds it, else false is returned.
		final ModuleInfo module = this.findById(driver.getCode());
		
		if(module != null){
			final Class<?> clazz = this.loadClass(module, driver.getClassName(), driver.getFallbackClassNames());
			
			// The driver is marked loaded right after its class is set, so later calls return
			// early.
			driver.setDriverClass(clazz);
			driver.setLoaded(true);
			
			return true;
		}
		
		try{
			driver.setDriverClass(Class.forName(driver.getClassName()));
			driver.setLoaded(true);
			
			return true;
		}catch(ClassNotFoundException e){
			return false;
		}
	}
	
	private File getFile(ModuleInfo module){
		// For example, id 3 with the name "My SQL" maps to "3.my_sql.jar".
		return new File(this.folder, module.id + "." + module.name.toLowerCase().replace(" ", "_") + ".jar");
	}
	
	@Nullable
	public ModuleInfo findById(short id){
		for(ModuleInfo info : this.registry.getAll()){
			if(info.id == id)
				return info;
		}
		
		return null;
	}
	
	public void loadAll(){
		for(DatabaseDriver driver : DatabaseDriver.values()){
			// Only bundled drivers that are not yet loaded are attempted. Catching Throwable keeps
			// one driver's failure, linkage errors included, from stopping the rest.
			if(!driver.isBundled() || driver.isLoaded())
				continue;
			try{
				this.load(driver);
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	}
	
	public void save(){
		try{
			this.registry.save();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

}
