/*
 * Base for sub command handlers that act on an arena named in their arguments. When the arena is
 * on this server, the caller's action receives the local Arena2. Otherwise the same command is
 * re-run on the arena's server. The forwarded command is rebuilt from the registered sub command's
 * full name, with the arena argument replaced by the arena's real name.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.command.CommandHandlerWrappedSender;
import de.ralvoria.bedwars.api.command.SubCommand;
import de.ralvoria.bedwars.api.remote.RemoteAPI;
import de.ralvoria.bedwars.api.remote.RemoteArena;
import de.ralvoria.bedwars.api.remote.RemoteServer;
import de.ralvoria.bedwars.tools.CommandSenderWrapper;
import de.ralvoria.bedwars.tools.Validate;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Abstract class with some utility methods
 * for sub command handlers that may forward to arenas on other servers
 */
public abstract class RemoteArenaCommandHandler extends SubCommand2 implements CommandHandlerWrappedSender {

	/**
	 * Set in onRegister; forwardToRemoteArena needs it to rebuild the command name.
	 */
	private SubCommand subCommand;

	@Override
	public void onRegister(SubCommand subCommand){
		this.subCommand = subCommand;
	}

	protected void runOnLocalArena(CommandSenderWrapper sender, String[] args, int index, Consumer<Arena2> thenRun){
		// args[index] must exist and hold the arena name. An unknown name gets the not-found
		// message, and the action does not run.
		final RemoteArena remoteArena = ServiceRegistry.arenaManager.getArenaByName(args[index]);

		if(remoteArena == null){
			Message.sendArenaNotFound(sender, args[index]);
			return;
		}
		
		if(!remoteArena.isLocal()){
			this.forwardToRemoteArena(sender, remoteArena, args, index);
			return;
		}

		// The local arena's native object is cast to Arena2 before the action receives it.
		thenRun.accept((Arena2) remoteArena.getLocal().getNative());
	}

	protected void forwardToRemoteArena(CommandSenderWrapper sender, RemoteArena remoteArena, String[] args, int index){
		this.forwardToRemoteArena(sender, remoteArena, args, index, false);
	}
	
	/**
	 * With insertArgs, the arguments are cut to index + 1 and the real name is put last. For
	 * example, ["a", "b", "c"] with index 1 becomes ["a", realName], dropping "c". Without
	 * insertArgs, the caller's array is overwritten in place at index.
	 */
	protected void forwardToRemoteArena(CommandSenderWrapper sender, RemoteArena remoteArena, String[] args, int index, boolean insertArgs){
		// Only a sender on this server may forward, and only to an arena on another server.
		Validate.isTrue(sender.isLocal(), "sender is not local");
		Validate.isTrue(!remoteArena.getRemoteServer().isLocal(), "arena is not remote");

		final RemoteServer remoteServer = remoteArena.getRemoteServer();

		if(insertArgs){
			final String[] newArgs = new String[index + 1];

			if(index > 0)
				System.arraycopy(args, 0, newArgs, 0, index);

			newArgs[index] = remoteArena.getRealName();
			args = newArgs;
		}else{
			args[index] = remoteArena.getRealName();
		}
		
		// For a full name such as "/mbedwars x y", the first character is dropped and the rest is
		// split on spaces. This gives the label "mbedwars", and the arguments "x", "y" are
		// followed by the adjusted args.
		final String[] commandSegments = this.subCommand.getFullName("mbedwars").substring(1).split(" ");
		final String commandLabel = commandSegments[0];
		final String[] commandArgs = ConfigUtil.concatArrays(Arrays.copyOfRange(commandSegments, 1, commandSegments.length), args);

		// A player runs the command as their remote self and the console as the remote console.
		// Any other sender sends nothing.
		if(sender.isBukkitPlayer())
			remoteServer.executeBedwarsCommand(RemoteAPI.get().getOnlinePlayer(sender.getUniqueId()), commandLabel, commandArgs);
		else if(sender.isConsole())
			remoteServer.executeBedwarsCommandAsConsole(commandLabel, commandArgs);
	}
}
