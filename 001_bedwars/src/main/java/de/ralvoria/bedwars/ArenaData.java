package de.ralvoria.bedwars;

public class ArenaData {
}
