package de.ralvoria.bedwars.api.arena.picker;

public interface ArenaPickerExecutor {
}
