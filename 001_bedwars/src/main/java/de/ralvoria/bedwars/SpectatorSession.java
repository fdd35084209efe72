package de.ralvoria.bedwars;

public class SpectatorSession {
}
