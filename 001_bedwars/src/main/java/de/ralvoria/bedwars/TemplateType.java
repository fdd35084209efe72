/*
 * Lists the setup templates the server can offer and builds each one's Template on request.
 * createTemplate returns null for MBEDWARS, which SetupSession treats as applying the chosen
 * settings without a template. For HYPIXEL it builds a template with five plugin dependencies and
 * nineteen asset files. SetupSession sends every value to the remote setup as the available
 * choices.
 */
package de.ralvoria.bedwars;

import de.ralvoria.bedwars.libraries.org.jetbrains.annotations.Nullable;

public enum TemplateType {

    /**
     * Has no template, so createTemplate returns null for it.
     */
    MBEDWARS,
    HYPIXEL;

    @Nullable
    public Template createTemplate() {
        switch (this) {
            case HYPIXEL:
                // Dependency targets resolve against the data folder, so the one starting with ../
                // lands one level above it. Its source is a spigotmc.org page, which
                // getDownloadUrl maps to the Spiget download endpoint. Assets given a single name
                // are copied under that same name. The scoreboard-ingame.yml resource is reused
                // for three scoreboard layouts, and messages.yml uses MESSAGES, so it is copied
                // over every message file.
                return Template.builder()
                        .setType(HYPIXEL)
                        .setName("HyPixel")
                        .setDependencies(new Template.Dependency[] {
                                new Template.Dependency("ExtraSpecialItems", "SilverFox", "https://plugin-vendor.example/product/extra-special-items/", "add-ons/ExtraSpecialItems.jar"),
                                new Template.Dependency("Gen-Splitter", "SilverFox", "https://plugin-vendor.example/product/generator-splitter/", "add-ons/GeneratorSplitter.jar"),
                                new Template.Dependency("MBedwarsTweaks", "SilverFox", "https://plugin-vendor.example/product/tweaks/", "add-ons/Tweaks.jar"),
                                new Template.Dependency("MB-PunchToDeposit", "BlueHeron", "https://plugin-vendor.example/product/punch-to-deposit/", "add-ons/MB-PunchToDeposit.jar"),
                                new Template.Dependency("PlaceholderAPI", "HelpChat", "https://spigotmc.org/resources/6245/", "../PlaceholderAPI.jar")
                        })
                        .setAssets(new Template.Asset[] {
                                new Template.Asset("config.yml"),
                                new Template.Asset("messages.yml", Template.Asset.AssetBehavior.MESSAGES),
                                new Template.Asset("lobby-hotbar.yml"),
                                new Template.Asset("hologram-lines.yml"),
                                new Template.Asset("shop.yml"),
                                new Template.Asset("teams.yml"),
                                new Template.Asset("sounds.yml"),
                                new Template.Asset("spawners.yml"),
                                new Template.Asset("spectator-hotbar.yml"),
                                new Template.Asset("upgrade-shop.yml"),
                                new Template.Asset("scoreboard-lobby.yml", "scoreboard-layouts/lobby.yml"),
                                new Template.Asset("scoreboard-ingame.yml", "scoreboard-layouts/ingame.yml"),
                                new Template.Asset("scoreboard-ingame.yml", "scoreboard-layouts/end-lobby.yml"),
                                new Template.Asset("scoreboard-ingame.yml", "scoreboard-layouts/spectator.yml"),
                                new Template.Asset("extraspecialitems_config.yml", "add-ons/ExtraSpecialItems/config.yml"),
                                new Template.Asset("gensplitter_config.yml", "add-ons/Gen-Splitter/config.yml"),
                                new Template.Asset("tweaks_config.yml", "add-ons/MBedwarsTweaks/config.yml"),
                                new Template.Asset("tweaks_gen-tiers.yml", "add-ons/MBedwarsTweaks/gen-tiers.yml"),
                                new Template.Asset("tweaks_swords-tools.yml", "add-ons/MBedwarsTweaks/swords-tools.yml"),
                        })
                        .build();

            // Any type without a case of its own, here MBEDWARS, gets no template.
            default:
                return null;
        }
    }
}
