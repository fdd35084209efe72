/*
 * Starts a data migration from the origin fixed at construction and reports its start, success or
 * failure to the sender. It refuses to start when a process with the same origin is already listed
 * in ConfigUtil.MIGRATION_PROCESSES. Otherwise it builds the process through BedwarsAPI, registers
 * a callback for the result and runs it.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.BedwarsAPI;
import de.ralvoria.bedwars.api.MigrationProcess;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

public class MigrateCommand extends SubCommand2 {

    private final MigrationProcess.Origin origin;

    public MigrateCommand(MigrationProcess.Origin origin) {
        this.origin = origin;
    }

    @Override
    public void onFire(CommandSender sender, String label, String[] args) {
        // The lowercased enum constant name, used in the origin placeholder of the start, success
        // and failure messages.
        final String originName = this.origin.name().toLowerCase();

        // check if already running
        if (ConfigUtil.MIGRATION_PROCESSES.stream().anyMatch(p -> p.getOrigin() == this.origin)) {
            MessageBuilder.ofConfig(Message.Migration_Failure_AlreadyRunning).send(sender);
            return;
        }

        // start migration
        MessageBuilder.ofConfig(Message.Migration_Start)
                .setPlaceholder("origin", originName)
                .send(sender);

        final MigrationProcess process = BedwarsAPI.prepareMigrationProcess(this.origin);

        // Registered before run() is called, so the run's result already has a listener when it is
        // reported.
        process.addCallback(new MigrationProcess.Callback() {
            @Override
            public void onSuccess(Duration duration) {
                // Success time is rounded up to whole seconds: 1500 ms gives Math.ceil(1.5) = 2.0,
                // shown as "2.0s".
                MessageBuilder.ofConfig(Message.Migration_Success)
                        .setPlaceholder("origin", originName)
                        .setPlaceholder("time", Math.ceil(duration.toMillis() / 1000D) + "s")
                        .send(sender);
            }

            @Override
            public void onFail(Duration duration, String error) {
                // Failure time is not rounded: 1500 ms shows as "1.5s".
                MessageBuilder.ofConfig(Message.Migration_Failure)
                        .setPlaceholder("origin", originName)
                        .setPlaceholder("time", duration.toMillis() / 1000D + "s")
                        .setPlaceholder("error", error)
                        .send(sender);
            }
        });
        process.run();
    }

    @Override
    public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
