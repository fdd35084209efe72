package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShopIT {

    /** Types the lines as a player clicks, half a second apart (a shop opens a tick later); returns all printed meanwhile. */
    private static String slowly(PluginRun run, String... lines) throws InterruptedException {
        final int from = run.printed().length();
        for (String line : lines) {
            run.type(line);
            Thread.sleep(500);
        }
        return run.printed().substring(from);
    }

    @Test
    void spawnersDropAndTheShopsSellAndUpgrade(@TempDir Path dir) throws Exception {
        // the iron spawner's delay is a formula: 5 - 2 teams * 2 * 1 player a team = 1 second
        final Path spawners = Path.of("src/main/resources/defaults/configs/v13/spawners.yml");
        Files.writeString(Files.createDirectories(dir.resolve("plugins/MBedwars")).resolve("spawners.yml"),
                Files.readString(spawners).replaceFirst("spawn-delay: 1.0", "spawn-delay: '5-{teams}*2*{teamplayers}'"));
        try (PluginRun run = new PluginRun(dir)) {
            // RoundIT's arena test1 (an iron spawner at 20 65 20), a dealer at 8 65 8 and an upgrade dealer at 12 65 12
            run.type("op alice", "alice: /bw auto");
            run.waitFor("[alice] Init setup finish");
            // the hardened clay is kept on death, as the changed shop file that /bw reload reads says
            final Path shopFile = dir.resolve("plugins/MBedwars/shop.yml");
            Files.writeString(shopFile, Files.readString(shopFile).replaceFirst("caps-multiply: 32\n", "$0      keep-on-death: true\n"));
            run.type("alice: /bw reload");
            run.waitFor("[alice] Configurations reload end");
            run.setUpArena("alice> click 8");
            run.type("alice> move 8 65 8", "alice: /bw spawn dealer", "alice> move 12 65 12", "alice: /bw spawn upgradedealer",
                    "alice> move -10 64 -10", "alice: /bw sethubpos", "alice: /bw arena setenabled test1 true", "bob: /bw join test1", "carol: /bw join test1");
            run.waitFor("[carol] [BedWars] Start round");

            // the spawner drops an iron a second; carol (red) picks them up where she walks
            run.type("carol> move 20 65 20");
            Thread.sleep(3000);
            final String picked = run.type("carol> move 20 65 20.5", "carol> inventory");
            assertTrue(picked.matches("(?s).*\\[carol]   0: \\d+ x IRON_INGOT \"Iron\".*"), picked);
            final int iron = Integer.parseInt(picked.replaceAll("(?s).*\\[carol]   0: (\\d+) x IRON_INGOT.*", "$1"));

            // back home at the dealer she buys 2 clay for an iron; a chest (a gold) she cannot pay: the shop says so and takes nothing
            final String shop = slowly(run, "carol> move 10 65 10", "carol> rightclickentity 8 65 8", "carol> click 0", "carol> click 28", "carol> click 30", "carol> close");
            final String bought = run.type("carol> inventory");
            assertTrue(shop.contains("[carol] inventory \"Item shop\"") && shop.contains("[carol] Too few materials")
                    && bought.contains("2 x RED_TERRACOTTA \"Shop item hardened clay\"") && bought.contains((iron - 1) + " x IRON_INGOT")
                    && !bought.contains(" x CHEST"), shop + bought);

            // at the upgrade dealer her team gets haste for 2 diamonds and a trap for 1
            run.type("bw arena spawner give diamond 3 carol");
            final String upgraded = slowly(run, "carol> rightclickentity 12 65 12", "carol> click 12", "carol> click 14", "carol> close");
            assertTrue(upgraded.contains("[carol] [BedWars] Upgrade shop buy upgrade broadcast: carol, Upgrade shop name haste")
                    && upgraded.contains("[carol] [BedWars] Upgrade shop buy trap broadcast"), upgraded);
            // the default layout (NormalV2) shows all six upgrades: the sixth at slot 30, its state below it at 39
            assertTrue(upgraded.contains("[carol]   30: ") && upgraded.contains("[carol]   39: "), upgraded);
            run.until("carol> inventory", "[carol]   effect: haste 1");

            // and sharpness for 8 more: the sword she carries gets it
            run.type("bw arena spawner give diamond 8 carol", "give carol wooden_sword");
            slowly(run, "carol> rightclickentity 12 65 12", "carol> click 10", "carol> close");
            final String sharp = run.until("carol> inventory", "WOODEN_SWORD +sharpness 1");
            assertTrue(sharp.contains("WOODEN_SWORD +sharpness 1"), sharp);

            // bob (blue) walks into her base: the trap blinds him and tells her
            run.type("bob> move 10 65 11");
            final String trapped = run.until("bob> inventory", "[bob]   effect: blindness");
            assertTrue(trapped.contains("[bob]   effect: blindness")
                    && run.waitFor("[carol] Player trigger upgrade trap chat").contains("[carol] Player trigger upgrade trap chat"), trapped);
        }
    }

    @Test
    void anOldUpgradeShopFileIsTakenOver(@TempDir Path dir) throws Exception {
        // an old version's upgrade-shop.cm2: the Hypixel design (1) and sharpness for 3 diamonds
        final Path folder = Files.createDirectories(dir.resolve("plugins/MBedwars"));
        Files.writeString(folder.resolve("upgrade-shop.cm2"), String.join("\n", "design: 1", "level-1 {", "upgrade-team_sword_damage {",
                "icon: iron_sword", "price-type: diamond", "price-amount: 3", "}", "}"));
        try (PluginRun run = new PluginRun(dir)) {
            run.type("op alice", "alice: /bw auto");
            run.waitFor("[alice] Init setup finish");
        }
        final String upgrades = Files.readString(folder.resolve("upgrade-shop.yml"));
        assertTrue(upgrades.contains("layout-name: Hypixel") && upgrades.contains("sharpness:") && upgrades.contains("amount: 3")
                && !Files.exists(folder.resolve("upgrade-shop.cm2")), upgrades);
    }
}
