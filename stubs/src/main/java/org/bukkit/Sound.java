// Stand-in for the Bukkit API (no registry here serves it): the sounds, each with its key.
package org.bukkit;

public enum Sound implements Keyed {

    /**
     * Only a subset of the game's sounds is listed in this stub, where the Bukkit API has many
     * more, so valueOf on any name not shown here throws IllegalArgumentException.
     */
    BLOCK_LAVA_EXTINGUISH("block.lava.extinguish"),
    BLOCK_NOTE_BLOCK_BELL("block.note_block.bell"),
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    BLOCK_NOTE_BLOCK_HAT("block.note_block.hat"),
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    BLOCK_NOTE_BLOCK_HARP("block.note_block.harp"),
    BLOCK_SLIME_BLOCK_BREAK("block.slime_block.break"),
    BLOCK_STONE_BREAK("block.stone.break"),
    BLOCK_WOOD_BREAK("block.wood.break"),
    BLOCK_WOOL_BREAK("block.wool.break"),
    BLOCK_GLASS_BREAK("block.glass.break"),
    BLOCK_CHEST_OPEN("block.chest.open"),
    BLOCK_CHEST_CLOSE("block.chest.close"),
    BLOCK_ANVIL_USE("block.anvil.use"),
    BLOCK_ANVIL_LAND("block.anvil.land"),
    BLOCK_ENDER_CHEST_OPEN("block.ender_chest.open"),
    BLOCK_PORTAL_TRAVEL("block.portal.travel"),
    BLOCK_LEVER_CLICK("block.lever.click"),
    BLOCK_STONE_BUTTON_CLICK_ON("block.stone_button.click_on"),
    ENTITY_ARMOR_STAND_BREAK("entity.armor_stand.break"),
    ENTITY_ARMOR_STAND_HIT("entity.armor_stand.hit"),
    ENTITY_CHICKEN_AMBIENT("entity.chicken.ambient"),
    ENTITY_CHICKEN_EGG("entity.chicken.egg"),
    ENTITY_ENDER_DRAGON_GROWL("entity.ender_dragon.growl"),
    ENTITY_DRAGON_FIREBALL_EXPLODE("entity.dragon_fireball.explode"),
    ENTITY_ENDERMAN_TELEPORT("entity.enderman.teleport"),
    ENTITY_ENDER_PEARL_THROW("entity.ender_pearl.throw"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_GENERIC_EXPLODE("entity.generic.explode"),
    ENTITY_ITEM_PICKUP("entity.item.pickup"),
    ENTITY_PIG_AMBIENT("entity.pig.ambient"),
    ENTITY_PLAYER_DEATH("entity.player.death"),
    ENTITY_PLAYER_HURT("entity.player.hurt"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup"),
    ENTITY_PLAYER_ATTACK_STRONG("entity.player.attack.strong"),
    ENTITY_TNT_PRIMED("entity.tnt.primed"),
    ENTITY_VILLAGER_AMBIENT("entity.villager.ambient"),
    ENTITY_VILLAGER_DEATH("entity.villager.death"),
    ENTITY_VILLAGER_NO("entity.villager.no"),
    ENTITY_VILLAGER_YES("entity.villager.yes"),
    ENTITY_VILLAGER_TRADE("entity.villager.trade"),
    ENTITY_WITHER_SPAWN("entity.wither.spawn"),
    ENTITY_WITHER_DEATH("entity.wither.death"),
    ENTITY_FIREWORK_ROCKET_LAUNCH("entity.firework_rocket.launch"),
    ENTITY_FIREWORK_ROCKET_BLAST("entity.firework_rocket.blast"),
    ENTITY_FIREWORK_ROCKET_TWINKLE("entity.firework_rocket.twinkle"),
    ENTITY_LIGHTNING_BOLT_THUNDER("entity.lightning_bolt.thunder"),
    ENTITY_ARROW_HIT_PLAYER("entity.arrow.hit_player"),
    ENTITY_SHEEP_AMBIENT("entity.sheep.ambient"),
    ENTITY_IRON_GOLEM_ATTACK("entity.iron_golem.attack"),
    ENTITY_BLAZE_SHOOT("entity.blaze.shoot"),
    ENTITY_GHAST_SHOOT("entity.ghast.shoot"),
    ITEM_FIRECHARGE_USE("item.firecharge.use"),
    ITEM_BOTTLE_FILL("item.bottle.fill"),
    UI_BUTTON_CLICK("ui.button.click"),
    UI_TOAST_CHALLENGE_COMPLETE("ui.toast.challenge_complete"),
    BLOCK_BEACON_ACTIVATE("block.beacon.activate"),
    BLOCK_BEACON_DEACTIVATE("block.beacon.deactivate"),
    BLOCK_FIRE_EXTINGUISH("block.fire.extinguish");

    private final String key;

    Sound(String key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(key);
    }
}
