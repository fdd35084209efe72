package de.ralvoria.bedwars;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpecialItemsSpectatorsIT {

    /** RoundIT's arena test1 with two players a team: bob and carol play red, dave and erin blue. */
    private static PluginRun round(Path dir) throws InterruptedException, java.io.IOException {
        final PluginRun run = new PluginRun(dir);
        run.type("op alice", "alice: /bw auto");
        run.waitFor("[alice] Init setup finish");
        run.setUpArena("alice> click 18", "alice> click 8");
        run.type("alice> move -10 64 -10", "alice: /bw sethubpos",
                "alice: /bw arena setenabled test1 true", "bob: /bw join test1", "carol: /bw join test1", "dave: /bw join test1", "erin: /bw join test1");
        run.waitFor("[carol] [BedWars] Start round");
        return run;
    }

    @Test
    void specialItemsPlaceBlocksAndEntities(@TempDir Path dir) throws Exception {
        try (PluginRun run = round(dir)) {
            // carol buys a rescue platform, a bridge, a guard dog, (with gold) a fireball and two TNT sheep in the shop's special page
            run.type("alice: /bw arena spawner give emerald 64 carol", "give carol red_terracotta 10", "alice: /bw tools openshop carol");
            run.waitFor("[carol] inventory \"");
            run.type("carol> click 7");
            run.waitFor("Shop item rescueplatform");
            // The two clicks on 30 each buy one TNT sheep and spend one stack of iron.
            run.type("carol> click 29", "carol> click 32", "carol> click 33", "alice: /bw arena spawner give gold 32 carol", "carol> click 35",
                    "alice: /bw arena spawner give iron 64 carol", "carol> click 30", "alice: /bw arena spawner give iron 64 carol", "carol> click 30", "carol> close");
            final String platform = run.type("carol> move 15 70 15", "carol> hold 2", "carol> rightclick", "carol> look 15 68 15", "carol> look 17 68 15");
            assertTrue(platform.contains("[carol] looks at 15 68 15: SLIME_BLOCK")
                    && platform.contains("[carol] looks at 17 68 15: SLIME_BLOCK"), run.printed());
            // a fall of 6 blocks onto the platform does not hurt her (rescueplatform-nodamage)
            assertTrue(!run.type("carol> move 15 75 15", "carol> move 15 69 15", "carol> inventory").contains("[carol]   health: "), run.printed());

            // the bridge goes where she looks, made of her terracotta
            run.type("carol> move 12 65 20", "carol> look 12 64 30", "carol> hold 3", "carol> rightclick");
            final String bridge = run.until("carol> look 12 64 29", "looks at 12 64 29: RED_TERRACOTTA");
            assertTrue(bridge.contains("looks at 12 64 29: RED_TERRACOTTA") && run.type("carol> look 12 64 24").contains("RED_TERRACOTTA"), bridge);
            // the same fall onto the bridge hurts: 6 blocks, 3 beyond the safe 3
            assertTrue(run.type("carol> move 12 71 25", "carol> move 12 65 25", "carol> inventory").contains("[carol]   health: 17.0"), run.printed());

            // her fireball throws dave off the explosion as config.yml's fireball knockback says: the way from it times
            // 1.2 (x, z) and 0.9 (y), with 0.8 added upwards
            run.type("carol> move 26 65 30", "carol> look 30 65 30", "carol> hold 5", "carol> rightclick");
            final String thrown = run.until("dave> inventory", "[dave]   velocity: ");
            assertTrue(thrown.contains("[dave]   velocity: "), run.printed());
            // The 10 skips "velocity: ", which is 10 characters.
            final String[] v = thrown.substring(thrown.indexOf("velocity: ") + 10).split("\\s+");
            // Undoing the multipliers gives back the unit direction from the explosion. For
            // example, a velocity of 1.2 0.8 0 gives x 1, y 0, z 0.
            final double x = Double.parseDouble(v[0]) / 1.2, y = (Double.parseDouble(v[1]) - .8) / .9, z = Double.parseDouble(v[2]) / 1.2;
            // Only the direction's length is checked, to 1e-6, since where dave stands relative to
            // the blast decides its components.
            assertEquals(1, x * x + y * y + z * z, 1e-6, thrown);

            // her TNT sheep runs to the nearest enemy, dave (erin stays away), and its blast, at tntsheep-damage-multiplier 1, kills him
            run.type("erin> move 5 65 35", "carol> hold 6", "carol> rightclick 28 64 30");
            // The digit is the death message's variant, which is not fixed.
            assertTrue(run.waitFor(": dave, carol").matches("(?s).*\\[carol\\] Death message killed \\d: dave, carol.*"), run.printed());

            // a TNT sheep that dies in its own blast leaves neither its wool nor its mutton
            final String sheep = run.type("carol> hold 6", "carol> rightclick 24 64 12", "carol> look 24 65 12");
            // Right after the click the sheep still stands there.
            assertTrue(sheep.contains("looks at 24 65 12: AIR, SHEEP"), sheep);
            // The newline after AIR rules out "AIR, SHEEP" and anything dropped there, so neither
            // wool nor mutton may be lying there.
            assertTrue(run.until("carol> look 24 65 12", "looks at 24 65 12: AIR\n").contains("looks at 24 65 12: AIR\n"), run.printed());

            // the guard dog comes out above the clicked block; each used item is taken
            final String dog = run.type("carol> hold 4", "carol> rightclick 16 64 16", "carol> look 16 65 16", "carol> inventory");
            // With no "Shop item" and no TERRACOTTA left, every used item and all 10 blocks spent
            // on the bridge are gone.
            assertTrue(dog.contains("[carol] looks at 16 65 16: AIR, WOLF") && !dog.contains("Shop item") && !dog.contains("TERRACOTTA"), dog);
        }
    }

    @Test
    void withoutDyedBlocksTheBridgeIsOfTheBridgeMaterial(@TempDir Path dir) throws Exception {
        try (PluginRun run = new PluginRun(dir)) {
            // config.yml's dye-block false: the bridge is of the bridge-material as it stands, white terracotta
            run.type("op alice", "alice: /bw auto");
            run.waitFor("[alice] Init setup finish");
            final Path config = dir.resolve("plugins/MBedwars/config.yml");
            // /bw auto writes config.yml, so the edit comes after the setup and takes effect with
            // the reload.
            Files.writeString(config, Files.readString(config).replace("dye-block: true", "dye-block: false"));
            run.type("alice: /bw reload");
            run.waitFor("Configurations reload end");
            run.setUpArena("alice> click 8");
            run.type("alice> move -10 64 -10", "alice: /bw sethubpos", "alice: /bw arena setenabled test1 true", "bob: /bw join test1", "carol: /bw join test1");
            run.waitFor("[carol] [BedWars] Start round");
            run.type("alice: /bw arena spawner give emerald 64 carol", "give carol white_terracotta 10", "alice: /bw tools openshop carol");
            run.waitFor("[carol] inventory \"");
            run.type("carol> click 7");
            run.waitFor("Shop item rescueplatform");
            run.type("carol> click 32", "carol> close", "carol> move 12 65 20", "carol> look 12 64 30", "carol> hold 2", "carol> rightclick");
            final String bridge = run.until("carol> look 12 64 29", "looks at 12 64 29: WHITE_TERRACOTTA");
            assertTrue(bridge.contains("looks at 12 64 29: WHITE_TERRACOTTA"), run.printed());
        }
    }

    @Test
    void magicMilkLetsTheDrinkerPassTheTrapsOfOtherTeams(@TempDir Path dir) throws Exception {
        // the admin's own shop.yml sells a trap and magic milk (the default shop has no magic milk), each for one iron
        final String item = "    - name: '%%Shop_Item_%s%%'\n      icon: %s\n      products:\n      - type: special-item\n        special-id: %s\n"
                + "      prices:\n      - type: spawner-item\n        spawner-id: iron\n        amount: 1\n";
        // shop.yml is written before the first start so that it is used instead of the default
        // shop.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/MBedwars")).resolve("shop.yml"), "pages:\n  '%Shop_Page_Special%':\n    icon: tnt\n    items:\n"
                + String.format(item, "Trap", "stone_pressure_plate", "trap") + String.format(item, "MagicMilk", "milk_bucket", "magic_milk"));
        try (PluginRun run = round(dir)) {
            // dave (blue) sets a trap; carol (red) drinks magic milk and walks onto it: it stays and does not go off
            run.type("alice: /bw arena spawner give iron 1 dave", "alice: /bw arena spawner give iron 1 carol", "alice: /bw tools openshop dave",
                    "alice: /bw tools openshop carol");
            run.waitFor("[carol] inventory \"");
            run.type("dave> click 4", "carol> click 4");
            // Wait until carol's shop lists the milk, so her next click hits it.
            run.waitFor("[carol]   32: 1 x MILK_BUCKET \"Shop item magic milk\"");
            run.type("dave> click 30", "dave> close", "dave> hold 0", "dave> place 20 65 22", "carol> click 32", "carol> close", "carol> hold 0");
            final String milk = run.type("carol> consume", "carol> move 20 65 21", "carol> move 20 65 22", "carol> look 20 65 22", "carol> inventory");
            // Her position at 20 65 22 proves she stands on the plate, the plate is still there,
            // and dave got no trap message.
            assertTrue(milk.contains("[carol] looks at 20 65 22: STONE_PRESSURE_PLATE") && milk.contains("at 20.0 65.0 22.0 world)")
                    && !milk.contains("[carol]   0: 1 x MILK_BUCKET") && !milk.contains("[dave] Trap"), milk);

            // killed, carol loses the bypass (it is not kept on death): the trap goes off under her and dave is told
            for (int i = 0; i < 20; i++)
                run.type("dave> hit carol");
            // She respawns at red's spawn, 10 65 10, before she walks onto the plate again.
            run.until("carol> inventory", "(SURVIVAL, level 0, at 10.0 65.0 10.0 world)");
            final String trap = run.type("carol> move 20 65 21", "carol> move 20 65 22", "carol> look 20 65 22");
            assertTrue(trap.contains("[dave] Trap") && trap.contains("[carol] looks at 20 65 22: AIR"), trap);
        }
    }

    @Test
    void aPlayerWhoIsOutSpectatesWithTheHotbarItems(@TempDir Path dir) throws Exception {
        // TAB is added so that, once the round's board is gone, TAB's own board can be seen coming
        // back.
        HooksIT.addPlugins(dir, "TAB");
        try (PluginRun run = round(dir)) {
            // carol kills erin; while erin waits to respawn, carol breaks blue's bed and kills dave: erin is told of it once.
            // dave is out and spectates with spectator-hotbar.yml's items
            for (int i = 0; i < 20; i++)
                run.type("carol> hit erin");
            run.type("carol> move 12 65 14", "carol> break 30 64 32");
            for (int i = 0; i < 20; i++)
                run.type("carol> hit dave");
            // Split with limit -1 counts a match even at the very end, so this asserts exactly one
            // message to erin about dave.
            assertEquals(1, run.printed().split("\\[erin\\] Death message killed \\d: dave", -1).length - 1, run.printed());
            final String items = run.until("dave> inventory", "[dave] own inventory (SPECTATOR");
            assertTrue(items.contains("[dave]   0: 1 x COMPASS \"View players\"") && items.contains("[dave]   4: 1 x FEATHER \"Change speed\"")
                    && items.contains("[dave]   7: 1 x PAPER \"Next round\"") && items.contains("[dave]   8: 1 x RED_BED \"Leave\""), items);

            // the compass shows the living players; a click on carol's head takes him to her
            final String gui = run.type("dave> hold 0", "dave> rightclick");
            final String heads = run.waitFor("[dave]   2: 1 x PLAYER_HEAD");
            assertTrue(heads.contains("[dave] inventory \"GUI spectator teleporter\"") && !heads.contains("PLAYER_HEAD \"dave\""), heads);
            // lastIndexOf picks the latest printout of the GUI. The slot number is the word
            // between the space before carol's head and its colon.
            final int at = heads.lastIndexOf(": 1 x PLAYER_HEAD \"carol\"");
            run.type("dave> click " + heads.substring(heads.lastIndexOf(' ', at - 1) + 1, at));
            // carol has stood at 12 65 14 since she walked there to break blue's bed.
            assertTrue(run.type("dave> inventory").contains("[dave] own inventory (SPECTATOR, level 0, at 12.0 65.0 14.0 world)"), gui);

            // no other round to go to; the bed leaves the arena for the hub
            final String leave = run.type("dave> close", "dave> hold 7", "dave> rightclick", "dave> hold 8", "dave> rightclick");
            assertTrue(leave.contains("[dave] [BedWars] Spectator change arena none available") && leave.contains("[dave] [BedWars] Spectator leave: test1"), leave);
            // without the round's board, TAB's is back
            assertTrue(leave.contains("[CONSOLE] [TAB] Scoreboard of dave shown") && run.type("dave> scoreboard").contains("[dave] sidebar: none"), leave);
            assertTrue(run.until("dave> inventory", "SURVIVAL").contains("[dave] own inventory (SURVIVAL, level 0, at -10.0 64.0 -10.0 world)"), run.printed());
        }
    }

    @Test
    void aPlayerWhoLeftRejoinsHisTeamWhileHisBedStands(@TempDir Path dir) throws Exception {
        try (PluginRun run = round(dir)) {
            // bob leaves the running round and comes back into red
            run.type("bob: /bw leave");
            run.until("bob> inventory", "at -10.0 64.0 -10.0 world");
            run.type("bob: /bw rejoin");
            final String back = run.waitFor("[bob] Rejoin success");
            assertTrue(back.contains("[carol] Rejoin success global: bob, Color red"), back);
            assertTrue(run.until("bob> inventory", "(SURVIVAL").contains("[bob] own inventory (SURVIVAL, level 0, at 10.0 65.0 10.0 world)"), run.printed());

            // no game to rejoin for alice; once red's bed is broken, bob's team is out
            run.type("alice: /bw rejoin");
            run.waitFor("[alice] There is no game that you could rejoin");
            // dave breaks red's bed at 10 64 12 while bob is out of the round, so his rejoin is
            // refused.
            run.type("bob: /bw leave", "dave> break 10 64 12", "bob: /bw rejoin");
            assertTrue(run.waitFor("[bob] Your team has been eliminated").contains("[bob] Your team has been eliminated"), run.printed());
        }
    }
}
