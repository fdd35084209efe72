/*
 * Tracks whether the plugin still needs its first-time setup and drives that setup. needsSetup
 * works out the state once from the data folder's contents and keeps the welcome file in step with
 * it. When setup is needed, init swaps in placeholder storage and a setup command. During web
 * setup the state moves through connecting and ready as SetupSession reports to onWizardResult.
 * finishSetup retries a plugin reload on a timer until it succeeds, then checks the state again
 * and removes the command override.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitRunnable;

public class SetupController {
	
	/**
	 * Values held in the state field; STATE_FRESH below is only an alias of STATE_SETUP_NEEDED.
	 */
	public final static byte
			STATE_UNKNOWN = 0x0,
			STATE_CONFIGURED = 0x1,
			STATE_SETUP_NEEDED = 0x2,
			STATE_CONNECTING = 0x3,
			STATE_READY = 0x4;
	public final static byte STATE_FRESH = STATE_SETUP_NEEDED;
	
	private byte state = STATE_UNKNOWN;
	private SetupSession wizard;
	private CommandSender sender;
	private String url;
	/**
	 * While true, needsSetup reports false. startAuto and the session's finish handler set it, and
	 * it is cleared once the reload succeeds.
	 */
	private boolean applying = false;
	
	public boolean needsSetup(){
		if(this.applying)
			return false;
		
		// Only STATE_UNKNOWN inspects the disk. CONFIGURED stays false, while SETUP_NEEDED,
		// CONNECTING and READY all report true without checking again.
		switch(state){
			case STATE_UNKNOWN:
				// check data folder
				if(!BedwarsGlobals.dataFolder.exists()){
					state = STATE_SETUP_NEEDED;
					setWelcomeFile(true);
					return true;
				}
				
				// look for .yml or .cm2 files
				boolean hasArenas = false;
				// One regular file ending in .yml or .cm2 directly in the data folder counts as
				// configured; subfolders are not searched.
				for(File file:BedwarsGlobals.dataFolder.listFiles()){
					if(file.isFile() && (file.getName().endsWith(".yml") || file.getName().endsWith(".cm2"))){
						hasArenas = true;
						break;
					}
				}
				if(!hasArenas){
					state = STATE_SETUP_NEEDED;
					setWelcomeFile(true);
					return true;
				}
				
				state = STATE_CONFIGURED;
				setWelcomeFile(false);
				return false;
				
			case STATE_CONFIGURED:
				return false;
				
			default:
				return true;
		}
	}
	
	private void setWelcomeFile(boolean shouldExist){
		// Errors while deleting or copying the welcome file are swallowed, so the setup state
		// never depends on it.
		try{
			if(!shouldExist)
				BedwarsGlobals.welcomeFile.delete();
			else{
				BedwarsGlobals.dataFolder.mkdirs();
				FileIO.copy("Welcome.txt", BedwarsGlobals.welcomeFile);
			}
		}catch(Exception e){}
	}
	
	public void init(){
		if(!needsSetup())
			return;
		
		// In setup mode, DummyStorage stands in as storage and SetupCommand overrides the main
		// command until finishSetup clears the override.
		BedwarsGlobals.storage = new DummyStorage();
		BedwarsGlobals.mainCommand.setOverride(new SetupCommand(this));
	}
	
	void startWeb(CommandSender sender){
		beginSetup(sender, false);
	}
	
	private void beginSetup(CommandSender sender, boolean retry){
		// A retry only runs while the connection is still pending, so a pending retry stops if the user
		// moved on.
		if(retry && state != STATE_CONNECTING)
			return;
		
		state = STATE_CONNECTING;
		if(!retry)
			MessageBuilder.ofConfig(Message.InitSetup_Connecting).send(sender);
		wizard = new SetupSession(this);
		this.sender = sender;
		// If the web service is still running, this is tried again every 10 ticks with retry=true,
		// which skips the connecting message; otherwise the service is started for web setup.
		if(MBedwars.webService.isRunning())
			Bukkit.getScheduler().runTaskLater(MBedwars.instance, () -> beginSetup(sender, true), 10L);
		else
			MBedwars.webService.start(WebService.Purpose.WEB_SETUP);
	}
	
	/**
	 * Skips the web wizard: applying makes needsSetup return false, then the config is reloaded
	 * and setup finishes.
	 */
	void startAuto(CommandSender sender){
		this.sender = sender;
		setApplying(true);
		ConfigManager2.reload();
		finishSetup();
	}
	
	void onWizardResult(boolean unavailable, @Nullable String challenge){
		if(state == STATE_CONNECTING){
			// With no sender to notify, the result is ignored and the state stays connecting.
			if(sender == null)
				return;
			
			if(unavailable){
				// failed
				MessageBuilder.ofConfig(Message.InitSetup_Connection_Failure).send(sender);
				state = STATE_SETUP_NEEDED;
				sender = null;
				return;
			}
			
			this.url = challenge;
			state = STATE_READY;
			MessageBuilder
					.ofConfig(Message.InitSetup_Ready)
					.placeholder("url", challenge)
					.send(sender);
		}else if(state == STATE_READY){
			if(!unavailable)
				return; // shouldn't be possible?
			
			// A disconnect while changes are being applied is expected and counts as configured;
			// otherwise the user must start setup again.
			state = applying ? STATE_CONFIGURED : STATE_SETUP_NEEDED;
			this.url = null;
			sender = null;
		}
	}
	
	void finishSetup(){
		ConfigManager2.setConfigsLoaded(true);
		
		// Runs every 10 ticks after a 10-tick delay; a failed reload keeps it scheduled, and only
		// a successful one cancels it.
		new BukkitRunnable(){
			public void run(){
				// try to reload plugin
				if(!MBedwars.instance.reload(null))
					return;
				
				// it worked!
				cancel();
				applying = false;
				// Going back to unknown makes needsSetup inspect the data folder again, which also
				// removes the welcome file once arena files exist.
				state = STATE_UNKNOWN;
				needsSetup();
				BedwarsGlobals.mainCommand.setOverride(null);
				Logger.info("Everything is done, we wish you a lot of fun with the plugin! For help, visit https://plugin-docs.example/documentation/");
				if(sender != null){
					final String url = "https://plugin-docs.example/documentation/";
					MessageBuilder
							.ofConfig(Message.InitSetup_Finish)
							.placeholder("url", url)
							.send(sender);
					sender = null;
				}
			}
		}.runTaskTimer(MBedwars.instance, 10L, 10L);
	}
	
	public byte getState(){
		return state;
	}
	
	public SetupSession getWizard(){
		return wizard;
	}
	
	public String getUrl(){
		return url;
	}
	
	public boolean isApplying(){
		return this.applying;
	}
	
	public void setApplying(boolean applying){
		this.applying = applying;
	}
}
