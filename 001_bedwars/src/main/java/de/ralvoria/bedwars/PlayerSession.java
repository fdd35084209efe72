package de.ralvoria.bedwars;

public class PlayerSession {
}
