/*
 * Drives one web-setup connection from the server's side. start sends the opening packet with a
 * random session id and the offered choices, and the on* handlers answer the remote setup's
 * packets. Results reach the owning SetupWizard through onSessionStatus, setFinished and complete.
 * onFinishSetup applies an optional template off the main thread, then writes the chosen settings
 * on the main thread, and a shared finished flag blocks overlapping finishes. downloadBytes lets
 * other code fetch a file through the same connection, pairing each request with its reply through
 * the pendingDownloads map.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.tools.Pair;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class SetupSession extends PacketListener {

    private final SetupWizard wizard;
    private ServerConnection connection;
    private int sessionId;
    private boolean finished = false;

    /**
     * Maps a request key to the slot its waiting thread sleeps on. The slot stays null until a
     * reply arrives, and holds an empty Optional when the reply carried no data.
     */
    private final Map<Long, AtomicReference<Optional<byte[]>>> pendingDownloads = new ConcurrentHashMap<>();

    public SetupSession(SetupWizard wizard) {
        this.wizard = wizard;
    }

    public void start(ServerConnection connection) {
        this.connection = connection;

        final SetupStartPacket setup = new SetupStartPacket();
        // The id is kept so that onSessionResult can drop results that belong to another session.
        setup.sessionId = this.sessionId = ThreadLocalRandom.current().nextInt();
        setup.setupVersion = 2;
        setup.storageTypes = StatsUuidIndex.values();
        setup.templateTypes = TemplateType.values();
        // Message files whose locale lookup returns null are left out, so the packet lists only
        // files with a known language and country.
        setup.messageFiles = Arrays.stream(MessageFiles.getNames())
                .map(it -> new Pair<>(it, MessageFiles.getLocale(it)))
                .filter(it -> it.getValue() != null)
                .map(it -> {
                    final SetupStartPacket.PluginInfo info = new SetupStartPacket.PluginInfo();
                    info.name = it.getKey();
                    info.language = it.getValue().getLanguage();
                    info.country = it.getValue().getCountry();
                    info.description = MessageFiles.getDescription(it.getKey());
                    return info;
                })
                .toArray(SetupStartPacket.PluginInfo[]::new);
        setup.migrationOrigins = MigrationProcess.Origin.values();
        setup.protocolVersion = DisconnectHandler.protocolVersion;

        connection.getWriter().send(setup);
    }

    public void onSelfDisconnect(final ServerConnection.DisconnectReason reason) {
        this.wizard.onSessionStatus(true, null);
    }

    @Override
    public void onSessionResult(final SetupResultPacket packet) {
        // A result for another session id counts as a failure, just like an unsuccessful one: the
        // wizard is told and the connection is closed.
        if (packet.sessionId != this.sessionId || !packet.success) {
            this.wizard.onSessionStatus(true, null);

            this.connection.disconnect(ServerConnection.DisconnectReason.SELF_DISCONNECT);
        } else
            this.wizard.onSessionStatus(false, packet.url);
    }

    @Override
    public void onDatabaseTest(final DatabaseTestPacket packet) {
        final DatabaseTestResultPacket result = new DatabaseTestResultPacket();

        try {
            // The storage is built and configured only to prove the settings work, and it is
            // disconnected again whether or not configure succeeded.
            final Storage storage = Storage.createForInfo(packet.storageInfo);

            if (storage == null || !storage.configure(true)) {
                result.success = false;
                result.hasErrorMessage = false;
                result.hasStackTrace = false;
            } else
                result.success = true;

            if (storage != null)
                storage.disconnect();
        } catch (Throwable e) {
            result.success = false;

            if (e.getMessage() != null) {
                result.hasErrorMessage = true;

                // For Microsoft SQL pool timeouts the outer message is generic, so the cause's
                // message is sent instead when there is one.
                if (packet.storageInfo.getType() == StatsUuidIndex.MICROSOFT_SQL && e.getMessage().contains("Connection is not available, request timed out after")) {
                    if (e.getCause() != null && e.getCause().getMessage() != null)
                        result.errorMessage = e.getCause().getMessage();
                    else
                        result.errorMessage = e.getMessage();
                } else
                    result.errorMessage = e.getMessage();
            }

            // exception
            final StringWriter stringWriter = new StringWriter();
            // The full stack trace is sent even when the exception has no message.
            final PrintWriter printWriter = new PrintWriter(stringWriter);

            e.printStackTrace(printWriter);

            result.hasStackTrace = true;
            result.stackTrace = stringWriter.toString();
        }

        // Echoes the id from the request rather than this session's id, so the reply matches the
        // test it answers.
        result.sessionId = packet.sessionId;

        this.connection.getWriter().send(result);
    }

    @Override
    public synchronized void onFinishSetup(final FinishSetupPacket packet) {
        // Sends only while finished is true, and clears finished after any status other than
        // already_running, so a failed or completed finish can be started again.
        final Consumer<String> sendResult = (status) -> {
            // only respond while a finish is in progress
            if (!this.finished)
                return;

            final FinishSetupResultPacket result = new FinishSetupResultPacket();
            result.status = status;

            this.connection.getWriter().send(result);

            // allow to retry the entire process
            if (!status.equals("already_running"))
                this.finished = false;
        };

        // Either a finish is already underway or the configs are already loaded.
        if (this.finished || ConfigManager2.isConfigsLoaded()) {
            sendResult.accept("already_running");
            return;
        }

        this.finished = true;
        Logger.info(
                "Setup Wizard finished! We are now applying your changes..."
        );

        // Runs after the template step, and always hands the config work to the main thread, even
        // when the template callback fires on another thread.
        final Runnable runnable = () -> Scheduler.runOnMainThread(() -> {
                try {
                    // Marked finished before loading, so the wizard's needsSetup returns false
                    // from here on.
                    this.wizard.setFinished(true);

                    ConfigManager2.load(false, false, null, true);

                    // set values
                    Config2.metrics = packet.metrics;
                    Config2.ip_display = packet.ipDisplay;
                    // Every lowercase mm in the received pattern becomes MM before parsing; for
                    // example, dd.mm.yyyy becomes dd.MM.yyyy.
                    Config2.dateformat =  ConfigTypes.DateFormat.of(
                            packet.dateFormat
                                    .replace("mm", "MM")
                    );
                    // An unknown performance name yields null, which falls back to DEFAULT.
                    Config2.performance = ConfigTypes.PerformanceLevel.fromName(packet.performance);
                    if (Config2.performance == null)
                        Config2.performance = ConfigTypes.PerformanceLevel.DEFAULT;
                    // The language code is lowercased into a file name, so EN becomes en.yml.
                    Config2.language_file = packet.language.toLowerCase() + ".yml";
                    Config2.language_per_user = packet.languagePerUser;

                    packet.storageInfo.applyToConfig();

                    // save
                    ConfigManager2.save();

                    // The success reply goes out after the config is saved and before complete
                    // starts the reload.
                    sendResult.accept("success");

                    this.wizard.complete();
                } catch (Exception e) {
                    e.printStackTrace();

                    sendResult.accept("error_misc");

                    return;
                }
            }
        );

        // A null template, as for MBEDWARS, skips straight to applying the settings; otherwise the
        // settings are applied only if the template succeeded.
        final Template template = packet.template.createTemplate();

        if (template == null)
            runnable.run();
        else
            template.apply(
                    this.wizard,
                    (success) -> {
                        if (success)
                            runnable.run();
                        else
                            sendResult.accept("error_template");
                    }
            );
    }

    @Override
    public void onDownloadResponse(final DownloadResponsePacket packet) {
        // The slot is removed first, so a reply that arrives after the waiter timed out and
        // removed its own slot is dropped.
        final AtomicReference<Optional<byte[]>> slot = this.pendingDownloads.remove(packet.id);

        // a reply after the wait timed out finds no slot
        if (slot == null)
            return;

        // The value is stored before notifying, so the woken waiter can read it.
        slot.set(Optional.ofNullable(packet.data));

        synchronized (slot) {
            slot.notify();
        }
    }

    /**
     * Blocks the caller for up to ten seconds, and returns empty on timeout or when the reply had
     * no data.
     */
    public Optional<byte[]> downloadBytes(final URL url) {
        AtomicReference<Optional<byte[]>> slot = null;
        byte key;

        while (true) {
            // Keys are drawn from 0 to 254 and cast to byte, so values above 127 wrap to
            // negatives; the loop retries until putIfAbsent claims an unused key.
            key = (byte) ThreadLocalRandom.current().nextInt(255);

            if (this.pendingDownloads.putIfAbsent(
                    (long) key,
                    slot = new AtomicReference<>()
            ) == null)
                break;
        }

        // send packet
        final DownloadRequestPacket packet = new DownloadRequestPacket();
        packet.id = key;
        packet.url = url.toString();

        this.connection.getWriter().send(packet);

        // wait for response
        synchronized (slot) {
            try {
                // Waits at most 10,000 ms, and onDownloadResponse wakes it early.
                slot.wait(10_000L);
            } catch (InterruptedException e) {
                throw sneakyThrow(e);
            }
        }

        // Removes the mapping only if it still points to this slot, which covers the timeout case
        // where no reply removed it.
        this.pendingDownloads.remove((long) key, slot);

        final Optional<byte[]> result = slot.get();

        // A null slot value means no reply arrived.
        return result != null ? result : Optional.empty();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }
}
