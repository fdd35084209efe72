/*
 * A non-cancellable event tied to a PlayerUseSpecialItemEvent, describing a fireball to be shot by
 * the given player. Apart from the use event and the shooter, every value can be replaced by
 * listeners: spawn location, direction, explosion yield, flight speed, straight flight and the
 * auto-ignition tick count.
 */
package de.ralvoria.bedwars.api.event.player;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.util.Vector;

public class PlayerUseSpecialItemFireballEvent extends Event {
	
	private static final HandlerList HANDLERS = new HandlerList();
	
	/**
	 * A link back to the use event, so listeners here can reach its arena, item and flags.
	 */
	private final PlayerUseSpecialItemEvent useEvent;
	private final Player shooter;
	private Location spawnLocation;
	private Vector direction;
	private float yield;
	private double flightSpeed;
	private boolean flyingStraight;
	/**
	 * Boxed so that null can be stored as its own state, apart from any tick count including 0.
	 */
	private @Nullable Integer autoIgnitionTicks;
	
	public PlayerUseSpecialItemFireballEvent(PlayerUseSpecialItemEvent useEvent, Player shooter, Location spawnLocation, Vector direction, float yield, double flightSpeed, boolean flyingStraight, @Nullable Integer autoIgnitionTicks){
		this.useEvent = useEvent;
		this.shooter = shooter;
		this.spawnLocation = spawnLocation;
		this.direction = direction;
		this.yield = yield;
		this.flightSpeed = flightSpeed;
		this.flyingStraight = flyingStraight;
		this.autoIgnitionTicks = autoIgnitionTicks;
	}
	
	public PlayerUseSpecialItemEvent getUseEvent(){
		return this.useEvent;
	}
	
	public Player getShooter(){
		return this.shooter;
	}
	
	public Location getSpawnLocation(){
		return this.spawnLocation;
	}
	
	public void setSpawnLocation(Location spawnLocation){
		this.spawnLocation = spawnLocation;
	}
	
	public Vector getDirection(){
		return this.direction;
	}
	
	/**
	 * Stores the given Vector reference; the field and the caller's object are the same.
	 */
	public void setDirection(Vector direction){
		this.direction = direction;
	}
	
	public float getYield(){
		return this.yield;
	}
	
	public void setYield(float yield){
		this.yield = yield;
	}
	
	public double getFlightSpeed(){
		return this.flightSpeed;
	}
	
	public void setFlightSpeed(double flightSpeed){
		this.flightSpeed = flightSpeed;
	}
	
	public boolean isFlyingStraight(){
		return this.flyingStraight;
	}
	
	public void setFlyingStraight(boolean flyingStraight){
		this.flyingStraight = flyingStraight;
	}
	
	public @Nullable Integer getAutoIgnitionTicks(){
		return this.autoIgnitionTicks;
	}
	
	public void setAutoIgnitionTicks(@Nullable Integer autoIgnitionTicks){
		this.autoIgnitionTicks = autoIgnitionTicks;
	}
	
	@Override
	public HandlerList getHandlers(){
		return HANDLERS;
	}
	
	public static HandlerList getHandlerList(){
		return HANDLERS;
	}
}
