/*
 * Saves an arena's current blocks to its regeneration file, with the regenerator for its type
 * doing the writing. run() checks preconditions and sets the arena's saving flag. Every path ends
 * in one finish() call, which clears the flag, fires the stop event, reports to the executor and
 * invokes the callback. The regenerator calls finish and notifyEta back as the save progresses.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.event.arena.ArenaSaveBlocksStopEvent;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;

import java.time.Duration;
import java.time.Instant;
import java.util.function.Consumer;

import lombok.Builder;
import lombok.Getter;

import org.bukkit.Bukkit;

@Builder
public class SaveBlocksOperation {
	
	private final Arena2 arena;
	private final CommandSenderWrapper executor;
	private final boolean successMessage, isAuto;
	private final Consumer<SaveBlocksOperation> callback;
	private boolean didETA;
	private Instant start;
	private Regenerator regenerator;
	@Getter
	private Result result;
	
	/**
	 * Each precondition failure goes straight to finish, before the saving flag is set.
	 */
	public void run(){
		if(this.arena.getStatus() != ArenaStatus.STOPPED){
			finish(Result.FAILED_NOT_STOPPED);
			return;
		}
		
		if(this.arena.isRegenerating()){
			finish(Result.FAILED_ALREADY_RUNNING);
			return;
		}
		
		// Cloned arenas are refused.
		if(this.arena.getCloneSource() != null){
			finish(Result.FAILED_ARENA_IS_CLONED);
			return;
		}
		
		// set flag
		this.arena.setSaving(true);
		
		this.start = Instant.now();
		// The regenerator is only used to find the file and write it, so no result callback is
		// given.
		this.regenerator = Regenerator.create(this.arena.getRegenerationType(), this.arena, null);
		
		if(this.regenerator == null){
			finish(Result.FAILED_NO_REGENERATOR);
			return;
		}
		
		try{
			// Completion arrives later through finish from the regenerator; only exceptions thrown
			// here are handled directly.
			this.regenerator.save(this);
		}catch(Exception e){
			e.printStackTrace();
			finish(Result.UNKNOWN);
		}
	}
	
	/**
	 * Paths that fail before the regenerator exists pass a null file and a zero duration to the event here.
	 */
	void finish(Result result){
		this.result = result;
		this.arena.setSaving(false);
		
		// On success the saved-block list is cleared and the arena is saved.
		if(result == Result.SUCCESS){
			this.arena.getSavedBlocks().clear();
			this.arena.save();
		}
		
		Bukkit.getPluginManager().callEvent(new ArenaSaveBlocksStopEvent(
				this.arena.getApiArena(),
				this.regenerator != null ? this.regenerator.getFile() : null,
				this.start != null ? Duration.between(this.start, Instant.now()) : Duration.ZERO,
				this.executor,
				result == Result.SUCCESS
		));
		
		if(this.executor != null)
			sendResultMessage();
		
		if(this.callback != null)
			this.callback.accept(this);
	}
	
	private void sendResultMessage(){
		Message message = null;
		
		// Only SUCCESS can yield no message, when successMessage is off. Automatic saves get their
		// own text. Results without a case, such as FAILED_NO_REGENERATOR or UNKNOWN, share the
		// unknown-failure message.
		switch(this.result){
			case SUCCESS:
				if(this.successMessage)
					message = this.isAuto ? Message.Arena_AutoSavedBlocks : Message.Saved_Arena;
				break;
			case FAILED_ALREADY_RUNNING:
				message = Message.SaveBlocks_Fail_AlreadyRunning;
				break;
			case FAILED_NOT_STOPPED:
				message = Message.SaveBlocks_Fail_NotStopped;
				break;
			case FAILED_WORLDPLAYERS:
				message = Message.SaveBlocks_Fail_Players;
				break;
			default:
				message = Message.SaveBlocks_Fail_Unknown;
				break;
		}
		
		if(message == null)
			return;
		
		MessageBuilder.ofConfig(message)
			.placeholder("arena", this.arena.getName())
			.placeholder("type", this.result.name())
			.send(this.executor);
	}
	
	/**
	 * Sends the start message at most once, only to an executor, and only for estimates of at
	 * least 2000 ms. For example, 4500 ms shows as "~4s" because the division truncates.
	 */
	void notifyEta(long estimatedMillis){
		if(this.executor == null)
			return;
		
		if(estimatedMillis < 2000L || this.didETA)
			return;
		
		this.didETA = true;
		MessageBuilder.ofConfig(Message.SaveBlocks_Start)
			.placeholder("arena", this.arena.getName())
			.placeholder("time", "~" + (estimatedMillis / 1000L) + "s")
			.send(this.executor);
	}
	
	/**
	 * Each constant's name() fills the "type" placeholder of the result message.
	 */
	public static enum Result {
		
		SUCCESS,
		FAILED_WORLDPLAYERS,
		FAILED_NO_REGENERATOR,
		FAILED_ALREADY_RUNNING,
		FAILED_NOT_STOPPED,
		FAILED_ARENA_IS_CLONED,
		FAILED_IS_MAIN_WORLD,
		UNKNOWN
	}
}
