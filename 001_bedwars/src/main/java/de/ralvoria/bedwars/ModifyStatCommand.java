/*
 * Changes one stored stat of a player, found by name, by combining the stat's current value with
 * an amount through the operator given at construction. Arguments are checked in order (count,
 * stat name, number), and each bad one gets its own message before the player is looked up. The
 * change is then saved and the result reported.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.api.player.PlayerStatSet;
import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BinaryOperator;

import org.bukkit.command.CommandSender;

public class ModifyStatCommand extends SubCommand2 {

    /**
     * Called with the current value first and the parsed amount second; its result replaces the
     * stat.
     */
    private final BinaryOperator<BigDecimal> operator;

    public ModifyStatCommand(BinaryOperator<BigDecimal> operator) {
        this.operator = operator;
    }

    @Override
    public void onFire(CommandSender sender, String label, String[] args) {
        if(args.length < 3){
            MessageBuilder.ofConfig(Message.Usage).setPlaceholder("usage", label).send(sender);
            return;
        }

        final String statName = args[0];
        final String amountStr = args[1];
        final String targetName = args[2];
        final Optional<PlayerStatSet> stat = Registries.statSets.find(statName);

        if(!stat.isPresent()){
            MessageBuilder.ofConfig(Message.PlayerData_Stats_NotFound).setPlaceholder("stat", statName).send(sender);
            return;
        }

        // A null result marks text that is not a number and stops the command.
        final BigDecimal amount = NumberUtil.parseBigDecimal(amountStr);

        if(amount == null){
            MessageBuilder.ofConfig(Message.Number_NotOne).setPlaceholder("number", amountStr).send(sender);
            return;
        }

        PlayerStats2.findByName(targetName, stats -> {

            if(!stats.isPresent()){
                MessageBuilder.ofConfig(Message.NotFound_Player).setPlaceholder("player", targetName).send(sender);
                return;
            }

            // modify data
            final BigDecimal currentVal = BigDecimal.valueOf(stats.get().get(stat.get().getId()).doubleValue());
            final BigDecimal newVal = this.operator.apply(currentVal, amount);

            // An IllegalStateException from setting, unlocking or saving produces the failure
            // message instead of reaching the caller.
            try {
                stats.get().set(stat.get().getId(), newVal);
                // An offline player's stats come read-only from SQL and MongoDB; the change is
                // written back as a migration writes them.
                stats.get().setReadOnly(false);
                stats.get().save();
                MessageBuilder.ofConfig(Message.PlayerData_Stats_Modify_Complete)
                    .setPlaceholder("player", targetName)
                    .setPlaceholder("stat", statName)
                    .setPlaceholder("new-val", newVal.toString())
                    .send(sender);
            }catch (IllegalStateException e){
                MessageBuilder.ofConfig(Message.PlayerData_Stats_Modify_Fail)
                    .setPlaceholder("player", targetName)
                    .setPlaceholder("stat", statName)
                    .send(sender);
            }
        });
    }

    @Override
    public @Nullable List<String> onAutocomplete(CommandSender sender, String[] args) {
        // The first argument completes to registered stat names, the second (the amount) gets no
        // suggestions, and the third completes to player names.
        if(args.length == 1)
            return new ArrayList<>(Registries.statSets.getKeys());
        else if(args.length == 2)
            return Collections.emptyList();
        else if(args.length == 3)
            return completePlayers();

        return Collections.emptyList();
    }
}
