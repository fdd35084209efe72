/*
 * Limits how many arena regenerations run at once. Entries wait in a concurrent queue and move to
 * the synchronized running list when started. enqueue, cancel and discard each try to start
 * waiting entries whenever a slot may have opened. Arenas are matched by identity, each may appear
 * only once across both collections, and only arenas still in RESETTING status are admitted or
 * started.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.arena.ArenaStatus;
import de.ralvoria.bedwars.api.arena.RegenerationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
public class RegenerationQueue {
	
	/**
	 * Entries waiting to start, oldest first.
	 */
	private final Queue<QueuedEntry> queue = new ConcurrentLinkedQueue<>();
	/**
	 * Started entries; each one holds a slot until cancel or discard removes it.
	 */
	private final List<QueuedEntry> running = Collections.synchronizedList(new ArrayList<>());
	
	public boolean contains(Arena2 arena){
		return this.queue.stream().anyMatch(e -> e.arena == arena)
			|| this.running.stream().anyMatch(e -> e.arena == arena);
	}
	
	/**
	 * Ignored unless the arena is RESETTING and not already waiting or running; otherwise the
	 * entry is added and may start at once.
	 */
	public synchronized void enqueue(Arena2 arena, Regenerator regenerator){
		if(arena.getStatus() != ArenaStatus.RESETTING)
			return;
		
		if(contains(arena))
			return;
		
		this.queue.add(new QueuedEntry(arena, regenerator));
		processQueue();
	}
	
	public synchronized boolean cancel(Arena2 arena){
		// A waiting entry is removed without its regenerator being cancelled, because it never
		// ran.
		if(this.queue.removeIf(e -> e.arena == arena))
			return true;
		
		synchronized(this.running){
			final Iterator<QueuedEntry> it = this.running.iterator();
			
			while(it.hasNext()){
				final QueuedEntry entry = it.next();
				
				if(entry.arena == arena){
					// The slot is freed and refilled before the regenerator is told to stop; an
					// exception from cancel still reports success.
					it.remove();
					processQueue();
					
					try{
						return entry.regenerator.cancel();
					}catch(Throwable e){
						e.printStackTrace();
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Only acts once the arena has left RESETTING, for example after finishing or failing.
	 * Removing a running entry frees a slot, so waiting entries may start.
	 */
	public void discard(Arena2 arena){
		if(arena.getStatus() == ArenaStatus.RESETTING)
			return;
		
		if(this.queue.removeIf(e -> e.arena == arena))
			return;
		
		if(this.running.removeIf(e -> e.arena == arena))
			processQueue();
	}
	
	private void processQueue(){
		if(this.queue.isEmpty())
			return;
		
		startNext(() -> Optional.ofNullable(this.queue.poll()));
	}
	
	/**
	 * Keeps starting entries while slots are free, stopping when the supplier is empty or a WORLD
	 * regeneration is running.
	 */
	private synchronized void startNext(Supplier<Optional<QueuedEntry>> nextGet){
		for(; canStartAnother(); ){
			synchronized(running){
				// A running WORLD regeneration blocks every other start, including REGION ones,
				// until it leaves the running list.
				if(this.running.stream().anyMatch(e -> e.arena.getRegenerationType() == RegenerationType.WORLD))
					break;
				
				final QueuedEntry entry = nextGet.get()
					.orElse(null);
				
				if(entry == null)
					break;
				
				// skip arenas whose status changed while they were queued
				if(entry.arena.getStatus() != ArenaStatus.RESETTING)
					continue;
				
				// Added before run() so that the slot is counted even if run() fails.
				this.running.add(entry);
				
				try{
					if(!entry.regenerator.run())
						throw new IllegalStateException("Regenerator#run() returns false");
					
				}catch(Throwable e){
					e.printStackTrace();
					// On failure the entry stays in the running list and keeps its slot until
					// cancel or discard removes it.
					entry.arena.setStatus(ArenaStatus.STOPPED);
				}
			}
		}
	}
	
	private boolean canStartAnother(){
		final int amount = Config2.regeneration_amount_at_the_same_time;
		
		// A value of zero or less means no limit; with 2, a running size of 1 allows another start
		// and a size of 2 does not.
		return amount <= 0 || this.running.size() < amount;
	}
	
	@AllArgsConstructor
	@Getter @EqualsAndHashCode @ToString
	public static class QueuedEntry {
		
		final Arena2 arena;
		final Regenerator regenerator;
	}
}
