/*
 * Drives the /lapparallel menus through clicks and chat: the preset list, chat prompts that name
 * presets or set values, each preset's sub-action list, the action type selector and the value
 * editor. Tests read parallel_presets.yml after the run to see what the menus stored. In the list
 * views slot 49 adds, 45 goes back, 48 and 50 page, and a shift-right click deletes. In the value
 * editor slots 1 to 6 hold presets, time_limit, per_player, time_penalty, location and
 * required_key.
 */
package dev.lap.nbtchest.parallel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lap.nbtchest.ServerTest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.danh.sinceDungeon.api.SinceDungeonAPI;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ParallelEditorTest extends ServerTest {

    /**
     * Path prefix of preset boss's sub-actions in parallel_presets.yml.
     */
    private static final String SUB = "presets.boss.sub_actions.";

    /** Creates parallel preset "boss", adds NBT_LOOT_CHEST sub-action 0 and stays in its editor. */
    private static Object[] inEditor(Object... then) {
        // Opens the list, presses create, names the preset boss in chat, opens it, opens the type
        // selector and picks NBT_LOOT_CHEST, which leaves the run in the editor for sub-action #0.
        return Stream.concat(Stream.of("/lapparallel", "click 49", "chat boss", "click 0", "click 49", "click 0"),
                Stream.of(then)).toArray();
    }

    private static Map<String, Object> values(ConfigurationSection section) {
        // Only direct keys, so a sub-action's fields come back as one flat map.
        Map<String, Object> values = new HashMap<>();
        section.getKeys(false).forEach(key -> values.put(key, section.get(key)));
        return values;
    }

    private YamlConfiguration presets() {
        return YamlConfiguration.loadConfiguration(data("parallel_presets.yml").toFile());
    }

    @Test
    void commandOpensTheListReloadsAndRefuses() {
        // The write lands after the list first opened; reload then shows hand as a comparator with
        // zero sub-actions, while Alex, without permission, is refused and gets no completions.
        String out = play("/lapparallel", write("parallel_presets.yml", "presets:\n  hand:\n    sub_actions: {}\n"),
                "/lapparallel reload", "/lapparallel", "look", "tab /lapparallel r",
                "as console", "/lapparallel", "as Alex", "/lapparallel", "tab /lapparallel r");
        assertTrue(out.contains("Steve opens \"LAP Parallel Presets\" (54 slots)"), out);
        assertTrue(out.contains("[Steve] Reloaded parallel presets."), out);
        assertTrue(out.contains("  0: COMPARATOR x1 name=\"hand\" lore=[Sub-actions: 0"), out);
        assertTrue(out.contains("suggestions: reload\n"), out);
        assertTrue(out.contains("[CONSOLE] Only players can open the editor."), out);
        assertTrue(out.contains("[Alex] You don't have permission.\nsuggestions: \n"), out);
    }

    @Test
    void presetListCreatesFromChatOpensAndDeletes() {
        // Steve quits with a create prompt open, and on return his "hi" goes out as normal chat,
        // so the prompt is gone; cancel ends the next prompt, and "My Boss!" becomes my_boss_
        // without being broadcast.
        String out = play("as Alex", "as Steve", "/lapparallel", "click 49", "quit Steve", "as Steve", "op Steve", "chat hi",
                "/lapparallel", "click 49", "chat cancel", "click 49", "chat My Boss!",
                "chat hello", "click 0", "click 45", "click 0 SHIFT_RIGHT", "look");
        assertTrue(out.contains("[Alex] <Steve> hi"), out);
        assertTrue(out.contains("[Steve] Created parallel preset: my_boss_"), out);
        assertTrue(out.contains("Steve opens \"Preset: my_boss_\""), out);
        assertFalse(out.contains("<Steve> My Boss!"), out);
        assertTrue(out.contains("[Alex] <Steve> hello"), out);
        assertTrue(out.endsWith("open: \"LAP Parallel Presets\" (54 slots)\n  49: EMERALD_BLOCK x1 name=\"Create New Preset\"\n"
                + "own inventory:\n[INFO]: [SinceDungeon-NBTChest] SinceDungeon-NBTChest disabled.\n"), out);
        // Shift-right on the list entry removes the preset from the file too, leaving no preset
        // keys.
        assertEquals(List.of(), List.copyOf(presets().getConfigurationSection("presets").getKeys(false)));
    }

    @Test
    void arrowsPageThroughMoreThan45PresetsAndSubActions() {
        StringBuilder file = new StringBuilder("presets:\n  p100:\n    sub_actions:\n");
        // p100 gets 46 sub-actions (100 to 145) and p101 to p145 make 46 presets in all, one more
        // than a page's 45, so p145 and sub-action #145 land at slot 0 of page two.
        for (int i = 100; i < 146; i++) file.append("      '").append(i).append("': {type: X}\n");
        for (int i = 101; i < 146; i++) file.append("  p").append(i).append(": {sub_actions: {}}\n");
        write("parallel_presets.yml", file.toString()).run();
        String out = play("/lapparallel", "click 50", "look", "click 48", "click 0", "click 50", "look");
        assertTrue(out.contains("  0: COMPARATOR x1 name=\"p145\""), out);
        assertTrue(out.contains("  48: ARROW x1 name=\"⬅ Previous\""), out);
        assertTrue(out.contains("open: \"Preset: p100\" (54 slots)\n  0: PAPER x1 name=\"Sub-action #145\""), out);
    }

    @Test
    void subActionListAddsEditsDeletesAndGoesBack() {
        // Adds #1, opens #0, goes back, deletes #1 with shift-right and returns to the list; only
        // key 0 remains in the file.
        String out = play(inEditor("click 45", "click 49", "click 0", "click 45", "click 0", "click 45",
                "click 1 SHIFT_RIGHT", "look", "click 45"));
        assertTrue(out.contains("Steve opens \"Select Action Type\""), out);
        assertTrue(out.contains("Steve opens \"Edit Sub-action #0\""), out);
        assertTrue(out.contains("  0: CHEST x1 name=\"Sub-action #0\""), out);
        assertFalse(out.contains("  1: CHEST x1 name=\"Sub-action #1\""), out);
        assertTrue(out.endsWith("Steve opens \"LAP Parallel Presets\" (54 slots)\nclick cancelled\n"
                + "[INFO]: [SinceDungeon-NBTChest] SinceDungeon-NBTChest disabled.\n"), out);
        assertEquals(List.of("0"), List.copyOf(presets().getConfigurationSection("presets.boss.sub_actions").getKeys(false)));
    }

    @Test
    void typeSelectorShowsRegisteredTypesButParallelAndAddsWithDefaults() {
        // The selector lists only NBT_LOOT_CHEST in slot 0, its name keeping the raw & codes; slot
        // 1 stays empty, so PARALLEL is not offered.
        String out = play(inEditor("click 45", "click 49", "look", "click 45", "click 49", "click 0"));
        assertTrue(out.contains("  0: CHEST x1 name=\"&6&lLAP: NBT Loot Chest\""), out);
        assertFalse(out.contains("  1: "), out);
        assertTrue(out.contains("Steve opens \"Preset: boss\" (54 slots)\nclick cancelled\nSteve opens \"Select Action Type\""), out);
        YamlConfiguration file = presets();
        // A sub-action added through the selector is written with exactly these defaults.
        assertEquals(Map.of("type", "NBT_LOOT_CHEST", "location", "0,64,0", "presets", List.of("my_preset"),
                "per_player", true, "required_key", "NONE", "time_limit", -1, "time_penalty", 1),
                values(file.getConfigurationSection(SUB + "1")));
    }

    @Test
    void subActionEditorStoresEachKindOfValue() {
        // time_limit takes 40 and rejects abc, location takes text, cancel leaves required_key at
        // NONE, a right click turns per_player false, and food joins my_preset before shift-right
        // clears the list.
        String out = play(inEditor("click 0", "click 2", "chat 40", "click 2", "chat abc", "click 5", "chat 5,64,5",
                "click 6", "chat cancel", "click 3 RIGHT", "click 1", "chat food", "look", "click 1 SHIFT_RIGHT", "click 45"));
        assertTrue(out.contains("[Steve] That is not a valid number."), out);
        assertTrue(out.contains("name=\"presets\" lore=[Value: 2 entries"), out);
        YamlConfiguration file = presets();
        assertEquals("NBT_LOOT_CHEST", file.getString(SUB + "0.type"));
        assertEquals(40, file.get(SUB + "0.time_limit"));
        assertEquals("5,64,5", file.get(SUB + "0.location"));
        assertEquals("NONE", file.get(SUB + "0.required_key"));
        assertEquals(false, file.get(SUB + "0.per_player"));
        assertEquals(List.of(), file.get(SUB + "0.presets"));
        assertTrue(out.endsWith("Steve opens \"Preset: boss\" (54 slots)\nclick cancelled\n"
                + "[INFO]: [SinceDungeon-NBTChest] SinceDungeon-NBTChest disabled.\n"), out);
    }

    @Test
    void missingDefaultsAreFilledInOnOpen() {
        // Only type and location are given; opening the sub-action editor writes the missing
        // defaults while keeping the location.
        write("parallel_presets.yml", "presets:\n  boss:\n    sub_actions:\n      '0': {type: NBT_LOOT_CHEST, location: '1,2,3'}\n").run();
        play("/lapparallel", "click 0", "click 0");
        assertEquals("1,2,3", presets().get(SUB + "0.location"));
        assertEquals(List.of("my_preset"), presets().get(SUB + "0.presets"));
    }

    @Test
    void menuClicksAreCancelledAndWithoutPermissionTheMenuCloses() {
        // Shift-clicking the own diamond into the menu is cancelled and it stays in own slot 0;
        // Alex opens the list as an op, loses op, and his next click is cancelled and closes the
        // menu.
        String out = play("give DIAMOND", "/lapparallel", "click 49", "chat a", "click 54 SHIFT_LEFT", "click 0",
                "look", "op Alex", "as Alex", "/lapparallel", "deop Alex", "click 0", "look");
        assertTrue(out.contains("open: \"Preset: a\" (54 slots)"), out);
        assertTrue(out.contains("own inventory:\n  0: DIAMOND x1\n"), out);
        assertTrue(out.endsWith("click cancelled\nopen: nothing\nown inventory:\n"
                + "[INFO]: [SinceDungeon-NBTChest] SinceDungeon-NBTChest disabled.\n"), out);
    }

    @Test
    void newKeysFollowTheHighestAndGapsAreNotReused() {
        // Keys go 0, then 1 and 2; deleting 1 leaves 0 and 2, and the next add takes 3, one past
        // the highest, not the gap.
        play(inEditor("click 45", "click 49", "click 0", "click 45", "click 49", "click 0", "click 45",
                "click 1 SHIFT_RIGHT", "click 49", "click 0"));
        assertEquals(List.of("0", "2", "3"), List.copyOf(presets().getConfigurationSection("presets.boss.sub_actions").getKeys(false)));
    }

    @Test
    void numbersFallBackToDecimalsAndTextFieldsTakeBooleans() {
        // 2.5 is stored as a double, 3000000000 is past the int range and becomes 3.0E9, and
        // "true" in the location field is stored as a boolean.
        play(inEditor("click 2", "chat 2.5", "click 4", "chat 3000000000", "click 5", "chat true"));
        assertEquals(2.5, presets().get(SUB + "0.time_limit"));
        assertEquals(3.0E9, presets().get(SUB + "0.time_penalty"));
        assertEquals(true, presets().get(SUB + "0.location"));
    }

    @Test
    void parallelIsBlockedInAnyCase() {
        // A type registered as lowercase "parallel" before the first line is still left out, and
        // the selector keeps a single entry.
        String out = play((Runnable) () -> SinceDungeonAPI.get().registerCustomAction("parallel", p -> null, "", Material.PAPER,
                "lower", Map.of(), Map.of()), "/lapparallel", "click 49", "chat a", "click 0", "click 49", "look");
        assertFalse(out.contains("name=\"lower\""), out);
        assertFalse(out.contains("  1: "), out);
    }
}
