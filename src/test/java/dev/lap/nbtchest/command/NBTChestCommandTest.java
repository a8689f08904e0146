/*
 * Exercises the /sdnbt command and the preset store behind it through typed lines. withLoot builds
 * preset loot in the 54-slot editor. Tests then edit, list, inspect, delete and reload it, check
 * the refusal, help and completion paths, and read presets.yml, where each slot holds the Base64
 * of an item's serialized bytes. Two plays in one test share the run folder, which is how a
 * restart is checked.
 */
package dev.lap.nbtchest.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lap.nbtchest.ServerTest;

import java.util.Base64;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class NBTChestCommandTest extends ServerTest {

    /**
     * How look prints the tagged sword: material, amount, display name, lore and the dungeon key
     * id tag.
     */
    private static final String SWORD =
            "DIAMOND_SWORD x1 name=\"Blade\" lore=[Sharp] sincedungeon:dungeon_key_id=gold";

    /** Creates preset "loot": a tagged sword in slot 0 and three gold ingots in slot 1. */
    private static Object[] withLoot(Object... then) {
        // The mixed-case name is stored as "loot"; slots 54 and 55 are the first two own-inventory
        // slots past the editor, so the sword lands in editor slot 0 and the gold in slot 1.
        return Stream.concat(Stream.of("/sdnbt create Loot",
                "give DIAMOND_SWORD name=Blade lore=Sharp sincedungeon:dungeon_key_id=gold",
                "give GOLD_INGOT 3", "click 54", "click 55", "close"), Stream.of(then)).toArray();
    }

    @Test
    void createSavesTheEditorAsBase64ItemBytesAndAnEmptyEditorSavesNothing() {
        String out = play(withLoot("/sdnbt create empty", "close"));
        assertTrue(out.contains("Steve opens \"[NBTChest] Editing: loot\" (54 slots)"), out);
        assertTrue(out.contains("[Steve] Preset loot saved with 2 item(s)."), out);
        assertTrue(out.contains("[Steve] Editor was empty – preset empty was not saved."), out);
        YamlConfiguration file = YamlConfiguration.loadConfiguration(data("presets.yml").toFile());
        // Slot 1 is read back by decoding its Base64 string and deserializing the bytes, which
        // gives the three ingots.
        ItemStack gold = ItemStack.deserializeBytes(Base64.getDecoder().decode(file.getString("presets.loot.items.1")));
        assertEquals(3, gold.getAmount());
        assertFalse(file.contains("presets.empty"));
    }

    @Test
    void editShowsTheStoredItemsAndClosingOverwrites() {
        // Editing shows both stored stacks; moving the gold out before closing overwrites loot
        // with one item, and editing an unknown name only prints a hint.
        String out = play(withLoot("/sdnbt edit loot", "look", "click 1", "close", "/sdnbt list", "/sdnbt edit none"));
        assertTrue(out.contains("  0: " + SWORD + "\n  1: GOLD_INGOT x3"), out);
        assertTrue(out.contains("[Steve] Preset loot saved with 1 item(s)."), out);
        assertTrue(out.contains(" - loot (1 items)"), out);
        assertTrue(out.contains("[Steve] Preset none not found. Use /sdnbt create none to create it."), out);
    }

    @Test
    void listNamesEachPresetWithItsCount() {
        assertTrue(play("/sdnbt list").contains("[Steve] No presets yet. Use /sdnbt create <name>."));
        String out = play(withLoot("/sdnbt list"));
        assertTrue(out.contains("[Steve] NBTChest Presets (1)\n[Steve]  - loot (2 items)"), out);
    }

    @Test
    void infoShowsCountAndFilledSlots() {
        // The lookup ignores case, so LOOT finds loot.
        String out = play(withLoot("/sdnbt info LOOT", "/sdnbt info none"));
        assertTrue(out.contains("[Steve] Preset: loot\n[Steve]  Item slots: 2\n[Steve]  Filled slots: 0, 1"), out);
        assertTrue(out.contains("[Steve] Preset none not found."), out);
    }

    @Test
    void deleteRemovesThePresetFromMemoryAndFile() {
        String out = play(withLoot("/sdnbt delete loot", "/sdnbt list", "/sdnbt delete loot"));
        assertTrue(out.contains("[Steve] Preset loot deleted."), out);
        assertTrue(out.contains("[Steve] No presets yet."), out);
        assertTrue(out.contains("[Steve] Preset loot not found."), out);
        // Deleting also rewrites presets.yml, so the name is gone from the file.
        assertFalse(read("presets.yml").contains("loot"));
    }

    @Test
    void reloadRereadsPresetsEditedByHand() {
        // The write replaces presets.yml mid-run; reload then holds only preset a, with its apple
        // in slot 4, and the in-memory loot is gone.
        String out = play(withLoot(write("presets.yml", "presets:\n  a:\n    items:\n      '4': "
                + Base64.getEncoder().encodeToString(new ItemStack(Material.APPLE).serializeAsBytes())
                + "\n"), "/sdnbt reload", "/sdnbt info a", "/sdnbt info loot"));
        assertTrue(out.contains("[Steve] Presets reloaded – 1 preset(s) loaded."), out);
        assertTrue(out.contains("[Steve]  Filled slots: 4"), out);
        assertTrue(out.contains("[Steve] Preset loot not found."), out);
    }

    @Test
    void guardsGiveHelpRefusalAndUsage() {
        String out = play("/sdnbt", "/sdnbt what", "/sdnbt create", "as console", "/sdnbt create x",
                "as Alex", "/sdnbt list");
        // Bare /sdnbt and an unknown subcommand both print the help header; the -1 limit keeps a
        // trailing empty part, so the count is exact.
        assertEquals(2, out.split("--- SinceDungeon NBTChest ---", -1).length - 1, out);
        assertTrue(out.contains("[Steve] Usage: /sdnbt create <name>"), out);
        assertTrue(out.contains("[CONSOLE] Only players can use this command."), out);
        assertTrue(out.contains("[Alex] You don't have permission."), out);
    }

    @Test
    void completionOffersSubCommandsStoredNamesAndAPlaceholder() {
        // All six subcommands for an empty word, prefix matches, stored names matched ignoring
        // case for info, nothing when no stored name starts with x, a <name> placeholder for
        // create, and nothing for a player without permission.
        String out = play(withLoot("tab /sdnbt ", "tab /sdnbt de", "tab /sdnbt info L", "tab /sdnbt edit x",
                "tab /sdnbt create ", "as Alex", "tab /sdnbt "));
        assertTrue(out.contains("suggestions: create, edit, list, delete, info, reload\n"
                + "suggestions: delete\nsuggestions: loot\nsuggestions: \nsuggestions: <name>\n"), out);
        assertTrue(out.endsWith("Alex joined the game\nsuggestions: \n"
                + "[INFO]: [SinceDungeon-NBTChest] SinceDungeon-NBTChest disabled.\n"), out);
    }

    @Test
    void presetsComeBackTheSameAfterARestart() {
        // Both plays use this test's run folder, so the second starts with the presets.yml the
        // first left behind.
        play(withLoot());
        String out = play("/sdnbt edit loot", "look");
        assertTrue(out.contains("[PresetManager] Loaded 1 preset(s)."), out);
        assertTrue(out.contains("  0: " + SWORD + "\n  1: GOLD_INGOT x3\n"), out);
    }

    @Test
    void slotsThatFailToLoadAreDroppedAlone() {
        // Slot 0 is not valid Base64, key x is not a number, and slot 2 is a real apple; each bad
        // slot is logged and skipped while slot 2 still loads.
        write("presets.yml", "presets:\n  a:\n    items:\n      '0': '!!'\n      x: AAAA\n      '2': "
                + Base64.getEncoder().encodeToString(new ItemStack(Material.APPLE).serializeAsBytes()) + "\n").run();
        String out = play("/sdnbt info a");
        assertTrue(out.contains("Could not load slot '0' of preset 'a'"), out);
        assertTrue(out.contains("Could not load slot 'x' of preset 'a'"), out);
        assertTrue(out.contains("[Steve]  Filled slots: 2"), out);
    }

    @Test
    void anEmptyEditorKeepsTheOldPreset() {
        // Emptying the editor of an existing preset keeps its two stored slots instead of saving
        // nothing over them.
        String out = play(withLoot("/sdnbt edit loot", "click 0", "click 1", "close", "/sdnbt info loot"));
        assertTrue(out.contains("[Steve] Editor was empty – preset loot was not saved."), out);
        assertTrue(out.contains("[Steve]  Item slots: 2"), out);
    }
}
