package de.ralvoria.bedwars.api.arena.picker;

public abstract class ArenaConditionVariable<T> {
}
