// Stand-in for Paper's org.bukkit.Material: the materials the plugin names, and a few to give.
package org.bukkit;

public enum Material {
    AIR, APPLE, ARROW, BARRIER, BOOK, BREAD, CHEST, COMPARATOR, DIAMOND, DIAMOND_SWORD, DIRT,
    EMERALD, EMERALD_BLOCK, GOLD_INGOT, GOLD_NUGGET, IRON_INGOT, LEVER, PAPER, STONE, TRIPWIRE_HOOK;

    public boolean isItem() {
        return this != AIR;
    }
}
