package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * The running server as {@link ServerVersion#checkSupported()} found it: its version constant, the
 * patch number (the 8 of 1.21.8) and whether it is a Paper server. It makes the version's adapter
 * and packet factory and names the packages of the server's internals.
 */
public class ServerVersion2 {

	private final ServerVersion serverVersion;
	private final int patchNumber;
	private final boolean paper;

	/**
	 * The adapter, factory, loader and teleporter are each made at most once and then kept.
	 */
	private VersionAdapterBase nms;
	private NmsPacketFactory nmsExt;
	private ChunkLoader asyncChunkLoader;
	private AsyncTeleporter asyncTeleporter;
	/**
	 * This flag is needed because null is a valid lookup result and so cannot mean "not looked up
	 * yet".
	 */
	private boolean asyncTeleporterLookedUp;

	public ServerVersion2(ServerVersion serverVersion, int patchNumber, boolean paper) {
		this.serverVersion = serverVersion;
		this.patchNumber = patchNumber;
		this.paper = paper;
	}

	public ServerVersion getServerVersion() {
		return this.serverVersion;
	}

	/**
	 * The version whose protocol a client gets when no provider knows the client's own: the
	 * server's.
	 */
	public ServerVersion getDefaultClientVersion() {
		return this.serverVersion;
	}

	public boolean isPaper() {
		return this.paper;
	}

	/**
	 * The minor version, e.g. 21 for 1.21.8.
	 */
	public int getMinorVersion() {
		return this.serverVersion.getVersion();
	}

	public int getMinor() {
		return getMinorVersion();
	}

	public int getVersion() {
		return getMinorVersion();
	}

	public int getVersionNumber() {
		return getMinorVersion();
	}

	/**
	 * The revision of the internals' package, e.g. 5 for v1_21_R5.
	 */
	public int getRevision() {
		return this.serverVersion.getRevision();
	}

	/**
	 * The patch version, e.g. 8 for 1.21.8 (0 where the version string has none).
	 */
	public int getPatchVersion() {
		return this.patchNumber;
	}

	public int getPatch() {
		return getPatchVersion();
	}

	/**
	 * Whether the server is of that version or a newer one (the constants are in ascending order).
	 */
	public boolean isAtLeast(ServerVersion version) {
		// This relies on the ServerVersion constants being declared from oldest to newest. A
		// constant added out of order breaks the comparison.
		return this.serverVersion.ordinal() >= version.ordinal();
	}

	public boolean supports(ServerVersion version) {
		return isAtLeast(version);
	}

	/**
	 * The versioned segment of the internals' packages, e.g. "v1_21_R5".
	 */
	public String getPackageVersion() {
		return "v1_" + getMinorVersion() + "_R" + getRevision();
	}

	/**
	 * The package of the Minecraft classes: versioned up to 1.16, "net.minecraft" from 1.17 on.
	 */
	public String getNmsPackage() {
		if (getMinorVersion() >= 17)
			return "net.minecraft";

		return "net.minecraft.server." + getPackageVersion();
	}

	public String getCraftPackage() {
		return "org.bukkit.craftbukkit." + getPackageVersion();
	}

	/**
	 * Checks that the running server has the internals of this version and makes the version's
	 * adapter and packet factory, whose constructors look up what they need. Any failure is
	 * thrown.
	 */
	public void validate() throws Exception {
		// Finding CraftServer in the expected package is not enough. The running server must
		// actually be an instance of it.
		final Class<?> craftServerClass = Class.forName(getCraftPackage() + ".CraftServer");

		if (!craftServerClass.isInstance(Bukkit.getServer()))
			throw new IllegalStateException("The server is no " + craftServerClass.getName() + " but a " + Bukkit.getServer().getClass().getName());

		// Only class presence is checked here. For example, minor 16 revision 3 looks up
		// net.minecraft.server.v1_16_R3.MinecraftServer, while minor 21 looks up
		// net.minecraft.server.MinecraftServer.
		Class.forName(getNmsPackage() + (getMinorVersion() >= 17 ? ".server.MinecraftServer" : ".MinecraftServer"));

		// Making both objects here makes their lookup failures surface during validation rather
		// than on first use.
		this.nms = createNms();
		this.nmsExt = createNmsExt();
	}

	/**
	 * The version's adapter; made on first use where {@link #validate()} has not made it yet.
	 */
	public VersionAdapterBase getNms() {
		if (this.nms == null)
			this.nms = createNms();

		return this.nms;
	}

	/**
	 * The version's packet factory; made on first use where {@link #validate()} has not made it
	 * yet.
	 */
	public NmsPacketFactory getNmsExt() {
		if (this.nmsExt == null)
			this.nmsExt = createNmsExt();

		return this.nmsExt;
	}

	/**
	 * The version handler, i.e. the version's adapter.
	 */
	public VersionAdapterBase getHandler() {
		return getNms();
	}

	/**
	 * Whether chunks can be loaded without blocking (Paper's World#getChunkAtAsync, 1.14 and
	 * later).
	 */
	public boolean isAsyncChunkLoadingSupported() {
		return getAsyncChunkLoader() != null;
	}

	public boolean supportsAsyncChunkLoading() {
		return isAsyncChunkLoadingSupported();
	}

	/**
	 * The loader of chunks without blocking, or null where the server has none.
	 */
	@Nullable
	public ChunkLoader getAsyncChunkLoader() {
		// The loader is made once even when it is not async. In that case every call returns null.
		if (this.asyncChunkLoader == null)
			this.asyncChunkLoader = new ChunkLoader(this);

		return this.asyncChunkLoader.isAsync() ? this.asyncChunkLoader : null;
	}

	/**
	 * Whether entities can be teleported without blocking (Paper's Entity#teleportAsync).
	 */
	public boolean supportsAsyncTeleport() {
		return getAsyncTeleporter() != null;
	}

	/**
	 * The teleporter that does not block, or null where the server has none.
	 */
	@Nullable
	public AsyncTeleporter getAsyncTeleporter() {
		if (!this.asyncTeleporterLookedUp) {
			this.asyncTeleporterLookedUp = true;

			try {
				// Entity is looked up for the method only once. Without it, NoSuchMethodException
				// leaves the teleporter null for good.
				this.asyncTeleporter = new AsyncTeleporter(Entity.class.getMethod("teleportAsync", Location.class));
			} catch (NoSuchMethodException e) {
				this.asyncTeleporter = null;
			}
		}

		return this.asyncTeleporter;
	}

	private VersionAdapterBase createNms() {
		try {
			// The adapter's constructor is given the patch number, so patches within one revision
			// can differ.
			return this.serverVersion.getNmsClass().getConstructor(int.class).newInstance(this.patchNumber);
		} catch (InvocationTargetException e) {
			// The constructor's own exception is unwrapped and thrown unchanged, even if it is
			// checked.
			throw rethrow(e.getCause() != null ? e.getCause() : e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to create the adapter " + this.serverVersion.getNmsClass().getName(), e);
		}
	}

	private NmsPacketFactory createNmsExt() {
		try {
			return this.serverVersion.getNmsExtClass().getConstructor().newInstance();
		} catch (InvocationTargetException e) {
			throw rethrow(e.getCause() != null ? e.getCause() : e);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Failed to create the packet factory " + this.serverVersion.getNmsExtClass().getName(), e);
		}
	}

	// Rethrows any throwable without having to declare checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
		// The unchecked cast lets a checked throwable pass without declaring it. The
		// RuntimeException return type lets callers write "throw rethrow(...)" so that branch
		// counts as ending.
		throw (T) throwable;
	}

	/**
	 * Teleports entities through the server's Entity#teleportAsync(location), which completes
	 * with whether the entity arrived.
	 */
	public static class AsyncTeleporter {

		private final Method teleportAsyncMethod;

		private AsyncTeleporter(Method teleportAsyncMethod) {
			this.teleportAsyncMethod = teleportAsyncMethod;
		}

		/**
		 * Starts the teleport; onDone gets whether it succeeded once it is over.
		 */
		@SuppressWarnings("unchecked")
		public void teleportAsync(Entity entity, Location location, Consumer<Boolean> onDone) {
			final CompletableFuture<Boolean> future;

			try {
				future = (CompletableFuture<Boolean>) this.teleportAsyncMethod.invoke(entity, location);
			} catch (InvocationTargetException e) {
				throw rethrow(e.getCause() != null ? e.getCause() : e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}

			// A failed future and a false or null result both report false. onDone runs on
			// whichever thread completes the future.
			future.whenComplete((result, error) -> onDone.accept(error == null && Boolean.TRUE.equals(result)));
		}
	}
}
