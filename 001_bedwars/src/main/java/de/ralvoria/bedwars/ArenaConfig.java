package de.ralvoria.bedwars;

public class ArenaConfig {
}
