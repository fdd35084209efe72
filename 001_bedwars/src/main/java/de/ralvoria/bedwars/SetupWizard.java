/*
 * Tracks whether the plugin still needs its first-time setup and walks it through connecting to
 * the web setup, showing its address and finishing. needsSetup decides from the data folder and
 * caches the answer in state, adding or removing the welcome file as it goes. start installs the
 * setup command handler, begin opens a SetupSession through the disconnect handler, and
 * onSessionStatus moves state along as the session reports. complete marks the configs loaded,
 * retries the plugin reload on a timer until it succeeds, then resets this object and tears down
 * the setup handler and connection.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitRunnable;

public class SetupWizard {

    /**
     * state holds one of these values; UNSET means needsSetup has not decided yet.
     */
    public static final byte
            STATE_UNSET = 0,
            STATE_CONFIGURED = 1,
            STATE_SETUP_NEEDED = 2,
            STATE_COMPLETE = 2,
            STATE_CONNECTING = 3,
            STATE_READY = 4;


    // vars
    @Getter private byte state = STATE_UNSET;
    @Getter private SetupSession session;
    private CommandSender sender;
    @Getter private String url;
    @Getter @Setter private boolean finished = false;

    /**
     * Any decided state other than CONFIGURED (setup needed, connecting or ready) counts as
     * needing setup, and finished overrides all of them.
     */
    public boolean needsSetup() {
        if (this.finished)
            return false;

        if (this.state != STATE_UNSET)
            return this.state != STATE_CONFIGURED;

        // first check if the data folder exists
        if (!DataFiles.dataFolder.exists()) {
            this.state = STATE_SETUP_NEEDED;

            setWelcomeFile(true);

            return true;
        }

        // look for existing config files in the data folder
        for (File file:DataFiles.dataFolder.listFiles()) {
            if (!file.isFile())
                continue;
            else if (file.getName().endsWith(".yml") || file.getName().endsWith(".cm2")) {
                this.state = STATE_CONFIGURED;

                setWelcomeFile(false);

                return false;
            }
        }

        this.state = STATE_SETUP_NEEDED;

        setWelcomeFile(true);

        return true;
    }

    /**
     * Whether the setup still has to be done: until then no configs are loaded.
     */
    public boolean isLoading() {
        return needsSetup();
    }

    /**
     * Failures while deleting or extracting the welcome file are swallowed.
     */
    private void setWelcomeFile(final boolean welcome) {
        try {
            if (!welcome)
                DataFiles.welcomeFile.delete();
            else {
                DataFiles.dataFolder.mkdirs();

                IOUtil.extractResource("Welcome.txt", DataFiles.welcomeFile);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public void start() {
        if (!needsSetup())
            return;

        // File storage is installed so that the plugin has a storage while no config exists.
        ServiceRegistry.database = new FileStorage(); // initiate file storage
        ServiceRegistry.commandWrapper.setOverrideHandler(new SetupListener(this));
    }

    void begin(final CommandSender sender) {
        connect(sender, false);
    }

    /**
     * wasPending marks a retry, which is dropped if state has left CONNECTING in the meantime; the
     * connecting message is sent only on the first try.
     */
    private void connect(final CommandSender sender, final boolean wasPending) {
        if (wasPending && this.state != STATE_CONNECTING)
            return;

        this.state = STATE_CONNECTING;

        if (!wasPending)
            MessageBuilder.ofConfig(Message.InitSetup_Connecting)
                .send(sender);

        this.session = new SetupSession(this);
        this.sender = sender;

        // While the disconnect handler is still running, the attempt is retried after 10 ticks
        // instead of starting a second connection.
        if (ServiceRegistry.disconnectHandler.isRunning()) {
            Bukkit.getScheduler().runTaskLater(
                    MBedwars.instance,
                    () -> connect(sender, true),
                    10L
            );

            return;
        }

        // start connection
        ServiceRegistry.disconnectHandler.start(DisconnectHandler.Purpose.WEB_SETUP);
    }

    /**
     * Finishing from a command skips the web session: the configs are reloaded from disk before
     * complete runs.
     */
    void finishSetup(final CommandSender sender) {
        this.sender = sender;

        setFinished(true);

        // reload all configs
        ConfigManager2.reload();

        complete();
    }

    void onSessionStatus(final boolean failure, @Nullable final String url) {
        if (this.state == STATE_CONNECTING) {
            // With no sender there is no one to report to, so the status is ignored and state
            // stays CONNECTING.
            if (this.sender == null)
                return;

            if (failure) {
                MessageBuilder.ofConfig(Message.InitSetup_Connection_Failure)
                    .send(this.sender);

                this.state = STATE_SETUP_NEEDED;

                this.sender = null;
            } else {
                this.url = url;
                this.state = STATE_READY;

                MessageBuilder.ofConfig(Message.InitSetup_Ready)
                        .setPlaceholder("url", url)
                        .send(this.sender);
            }
        } else if (this.state == STATE_READY) {
            // Once ready, only a failure changes anything, and finished decides whether the setup
            // counts as done.
            if (!failure)
                return;

            this.state = this.finished ? STATE_CONFIGURED : STATE_SETUP_NEEDED;

            this.url = null;
            this.sender = null;
        }
    }

    void complete() {
        ConfigManager2.setConfigsLoaded(true);

        // Retries every 10 ticks, after a 10-tick delay, until reload returns true, then cancels
        // itself.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!MBedwars.instance.reload(null))
                    return;

                cancel();

                finished = false;
                state = STATE_UNSET;

                // state was reset to UNSET, so this re-reads the data folder and, once configs are
                // written, removes the welcome file.
                needsSetup(); // make sure the welcome file gets cleared

                ServiceRegistry.commandWrapper.setOverrideHandler(null);
                ServiceRegistry.disconnectHandler.disconnect(ServerConnection.DisconnectReason.SELF_DISCONNECT);

                Logger.info(
                        "Everything is done, we wish you a lot of fun with the plugin! " +
                                "For help, visit https://plugin-vendor.example/documentation/"
                );

                if (sender != null) {
                    MessageBuilder.ofConfig(Message.InitSetup_Finish)
                            .setPlaceholder("url", "https://plugin-vendor.example/documentation/")
                            .send(sender);

                    sender = null;
                }
            }
        }.runTaskTimer(MBedwars.instance, 10L, 10L);
    }
}
