package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Runs the jobs that talk to the plug-in's web service, one at a time on a thread of their own:
 * the update check, and the web setup, which keeps a ServerConnection open for the setup session
 * of the SetupWizard until either side ends it or the setup completes.
 */
public class DisconnectHandler {

	/**
	 * The version of the web setup protocol that this plug-in speaks.
	 */
	public static final int protocolVersion = 2;

	/**
	 * The names a language-file entry may take: the message files that the plug-in ships.
	 */
	public static final String[] names = Arrays.stream(MessageFiles.getNames())
			.map(name -> name + ".yml")
			.toArray(String[]::new);

	/**
	 * The address of the web service; the system properties mbedwars.setup.host, mbedwars.setup.port and
	 * mbedwars.version.url point it elsewhere.
	 */
	private static final String SETUP_HOST = System.getProperty("mbedwars.setup.host", "setup.plugin-vendor.example");
	/**
	 * The defaults apply when a property is unset; Integer.getInteger also falls back to 7788 when
	 * the port isn't a number.
	 */
	private static final int SETUP_PORT = Integer.getInteger("mbedwars.setup.port", 7788);
	private static final String VERSION_URL = System.getProperty("mbedwars.version.url", "https://plugin-vendor.example/api/mbedwars/version");
	/**
	 * Ten seconds, used for the setup connect and for both the connect and the read of the version
	 * request.
	 */
	private static final int TIMEOUT_MILLIS = 10_000;

	/**
	 * volatile, because the job thread, the disconnect callback and callers on other threads all
	 * read or write these fields.
	 */
	private volatile boolean running;
	private volatile ServerConnection connection;
	private volatile String newestVersion;

	/**
	 * The jobs.
	 */
	public enum Purpose {
		/**
		 * Asks for the newest version of the plug-in.
		 */
		CHECK_UPDATE,
		/**
		 * Connects the setup session of the SetupWizard to the web setup page.
		 */
		WEB_SETUP
	}

	/**
	 * Looks for an update once the plug-in has started.
	 */
	public void start() {
		run(Purpose.CHECK_UPDATE, null);
	}

	public void start(Purpose purpose) {
		run(purpose, null);
	}

	public boolean isRunning() {
		return this.running;
	}

	/**
	 * The newest version known from the last update check, or "?" if there was none yet.
	 */
	public String getNewestVersion() {
		final String version = this.newestVersion;

		return version != null ? version : "?";
	}

	/**
	 * Whether the last update check found a version newer than the running one.
	 */
	public boolean hasUpdate() {
		final String version = this.newestVersion;

		return version != null && isNewer(version, MBedwars.getVersion());
	}

	/**
	 * Starts the job, unless one runs already (then false is returned). The sender, if any, is told
	 * the outcome of an update check.
	 */
	public synchronized boolean run(Purpose purpose, @Nullable CommandSender sender) {
		// The check and the set happen under the lock, so two callers can't both start a job. The
		// flag is cleared by the job thread or, for the web setup, by the disconnect callback.
		if (this.running)
			return false;

		this.running = true;

		final Thread thread = new Thread(() -> {
			try {
				switch (purpose) {
					case CHECK_UPDATE:
						checkUpdate(sender);
						this.running = false;
						break;
					case WEB_SETUP:
						// stays running while the connection is open
						if (!connectSetup())
							this.running = false;
						break;
				}
			} catch (Throwable t) {
				t.printStackTrace();
				this.running = false;
			}
		}, "MBedwars job " + purpose.name());

		// A daemon thread, so an open setup connection doesn't keep the JVM from exiting.
		thread.setDaemon(true);
		thread.start();

		return true;
	}

	/**
	 * Ends the connection of the running web setup, if any.
	 */
	public void disconnect(ServerConnection.DisconnectReason reason) {
		final ServerConnection connection = this.connection;

		if (connection != null)
			connection.disconnect(reason);
	}

	private boolean connectSetup() {
		final SetupSession session = ServiceRegistry.setupWizard.getSession();

		if (session == null)
			return false;

		final ServerConnection connection;

		try {
			connection = ServerConnection.connect(SETUP_HOST, SETUP_PORT, TIMEOUT_MILLIS, session, reason -> {
				// The fields are cleared before the session is told, so a new job can already be
				// started from within onSelfDisconnect.
				this.connection = null;
				this.running = false;
				session.onSelfDisconnect(reason);
			});
		} catch (IOException e) {
			Logger.warn("Failed to connect to the web setup: " + e.getMessage());
			// A failed connect is reported to the session as a lost connection.
			session.onSelfDisconnect(ServerConnection.DisconnectReason.CONNECTION_LOST);
			return false;
		}

		// Stored before session.start, so disconnect() can already reach the connection.
		this.connection = connection;
		session.start(connection);

		return true;
	}

	private void checkUpdate(@Nullable CommandSender sender) {
		final String newest;

		try {
			newest = fetchNewestVersion();
		} catch (IOException e) {
			// Only a sender hears of a failure. An automatic check stays silent and keeps the last
			// known version.
			if (sender != null)
				Scheduler.runOnMainThread(() -> MessageBuilder.ofConfig(Message.Error_Occurred).send(sender));

			return;
		}

		this.newestVersion = newest;

		if (sender == null)
			return;

		final boolean update = isNewer(newest, MBedwars.getVersion());

		// Messages go out on the main thread, since this runs on the job thread.
		Scheduler.runOnMainThread(() -> {
			if (update)
				sender.sendMessage(MessageBuilder.ofConfig(Message.newUpdate).done(sender) + ChatColor.BLUE + " [" + newest + "]");
			else
				MessageBuilder.ofConfig(Message.noNewUpdate).send(sender);
		});
	}

	private static String fetchNewestVersion() throws IOException {
		final HttpURLConnection http = (HttpURLConnection) new URL(VERSION_URL).openConnection();

		http.setConnectTimeout(TIMEOUT_MILLIS);
		http.setReadTimeout(TIMEOUT_MILLIS);
		http.setRequestProperty("User-Agent", "MBedwars/" + MBedwars.getVersion());

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) {
			// Only the first line of the answer counts, trimmed. A missing or blank line counts as
			// a failure.
			final String line = reader.readLine();

			if (line == null || line.trim().isEmpty())
				throw new IOException("Empty answer");

			return line.trim();
		} finally {
			http.disconnect();
		}
	}

	/**
	 * Compares dotted versions number by number, e.g. 5.5.10 is newer than 5.5.9.
	 */
	static boolean isNewer(String version, String current) {
		// Missing parts count as 0, so 5.5 equals 5.5.0, and equal versions aren't newer.
		final String[] a = version.split("\\.");
		final String[] b = current.split("\\.");

		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			final int x = i < a.length ? parseLeadingInt(a[i]) : 0;
			final int y = i < b.length ? parseLeadingInt(b[i]) : 0;

			if (x != y)
				return x > y;
		}

		return false;
	}

	private static int parseLeadingInt(String part) {
		int i = 0;

		while (i < part.length() && Character.isDigit(part.charAt(i)))
			i++;

		// Only the leading digits count, e.g. "10-SNAPSHOT" gives 10 and "beta" gives 0. At most 9
		// digits are parsed, so the int can't overflow.
		return i == 0 ? 0 : Integer.parseInt(part.substring(0, Math.min(i, 9)));
	}
}
