package de.ralvoria.bedwars;

public interface WorldHandler {
}
