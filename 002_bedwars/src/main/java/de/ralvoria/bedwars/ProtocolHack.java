/*
 * Base hook that reports which client protocol version a player uses, or null when that can't be
 * determined.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import org.bukkit.entity.Player;

public abstract class ProtocolHack extends HookBase {

    @Nullable
    public abstract VersionAdapter getProtocol(Player player);
}
