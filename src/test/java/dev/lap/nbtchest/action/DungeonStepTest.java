/*
 * Drives the NBT_LOOT_CHEST and PARALLEL dungeon steps through typed server lines and checks the
 * printed log. Most tests first build presets a and b in the /sdnbt editor. They then start a step
 * with "dungeon TYPE key=value", switch the acting player with "as", and inspect blocks, opened
 * inventories and completion messages by exact substrings. Many assertions pin the log's ending to
 * END. A few tests call the plugin's static parsers directly. The last test registers two test
 * step types to see how PARALLEL ticks and routes events.
 */
package dev.lap.nbtchest.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lap.nbtchest.ServerTest;
import dev.lap.nbtchest.SinceDungeonNBTChest;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.danh.sinceDungeon.actions.DungeonAction;
import net.danh.sinceDungeon.actions.Tickable;
import net.danh.sinceDungeon.api.SinceDungeonAPI;
import net.danh.sinceDungeon.models.DungeonGame;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.Material;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class DungeonStepTest extends ServerTest {

    /**
     * The disable line printed when a run stops; endsWith checks use it to prove nothing followed
     * the expected lines.
     */
    private static final String END = "[INFO]: [SinceDungeon-NBTChest] SinceDungeon-NBTChest disabled.\n";
    /**
     * Preset duo holds two shared loot chests, at 1,64,1 with a and at 2,64,2 with b, plus a
     * sub-action without a type and one with an unregistered type; preset none has only the
     * unregistered one, so none of its sub-actions can start.
     */
    private static final String DUO = "presets:\n  duo:\n    sub_actions:\n"
            + "      '0': {type: NBT_LOOT_CHEST, location: '1,64,1', presets: [a], per_player: false}\n"
            + "      '1': {type: NBT_LOOT_CHEST, location: '2,64,2', presets: [b], per_player: false}\n"
            + "      '2': {location: '3,3,3'}\n      '3': {type: NOPE}\n"
            + "  none:\n    sub_actions:\n      '0': {type: NOPE}\n";

    /** Makes preset a (two diamonds) and preset b (four apples, one bread) with /sdnbt, then the lines. */
    private static Object[] withPresets(Object... then) {
        // Raw slots 54 and 55 lie just past the editor's 54 slots, so each click moves a given
        // stack from the player's own inventory into the editor, and close saves the preset.
        return Stream.concat(Stream.of("/sdnbt create a", "give DIAMOND 2", "click 54", "close",
                "/sdnbt create b", "give APPLE 4", "give BREAD", "click 54", "click 55", "close"), Stream.of(then)).toArray();
    }

    @Test
    void sharedChestCompletesOnceEmptiedAndClosed() {
        // Shared chest (per_player=false) at 5,64,5 filled from b: Steve takes the apples and
        // closes, which only warns, then reopens, takes the bread and closes, which completes the
        // step.
        String out = play(withPresets("dungeon NBT_LOOT_CHEST location=5,64,5 presets=b per_player=false",
                "block 5 64 5", "interact 5 64 5", "click 0", "close", "interact 5 64 5", "click 1", "close", "block 5 64 5"));
        // The real block holds b's items in their stored slots, and interacting opens that block's
        // own 27-slot inventory rather than a separate loot view.
        assertTrue(out.contains("block 5 64 5: CHEST\n  0: APPLE x4\n  1: BREAD x1\nSteve opens \"Chest\" (27 slots)"), out);
        // Closing with the bread still inside prints only the warning before the chest is
        // reopened, so the step has not completed.
        assertTrue(out.contains("[Steve] You must take all items before you can finish this chest!\nSteve opens"), out);
        // Completion follows directly on moving out the last stack and closing, and the block is
        // air afterwards.
        assertTrue(out.endsWith("moved BREAD x1 to slot 1 of \"Inventory\"\ndungeon: step completed\nblock 5 64 5: AIR\n" + END), out);
    }

    @Test
    void stoppingDropsLeftoversAndAnEmptyOrUnknownPresetCompletesAtOnce() {
        // Stopping while b's items are untouched; the last line starts a step whose only preset,
        // nope, was never created.
        String out = play(withPresets("dungeon NBT_LOOT_CHEST location=5,64,5 presets=b per_player=false", "dungeon stop",
                "block 5 64 5", "/sdnbt create a", "click 0", "close", "dungeon NBT_LOOT_CHEST presets=nope per_player=false"));
        // Each leftover stack is dropped at the chest's block before the stop is reported, and the
        // block is then air.
        assertTrue(out.contains("dropped APPLE x4 at 5 64 5\ndropped BREAD x1 at 5 64 5\ndungeon: step stopped\n"
                + "block 5 64 5: AIR\n"), out);
        // An empty or unknown preset is warned about, and the step completes straight after
        // announcing its objective, which still names the preset.
        assertTrue(out.endsWith("[WARNING]: [SinceDungeon-NBTChest] [NBT_LOOT_CHEST] Preset 'nope' is empty or does not exist.\n"
                + "dungeon: objective: Loot the chest to proceed (nope)\ndungeon: step completed\n" + END), out);
    }

    @Test
    void eachPlayerLootsAnOwnInventoryAndTheStepWaitsForAll() {
        // per_player is not given here: Alex gets one of a and b, closes without looting, reopens
        // and empties it; Steve then loots his own chest at the same block.
        String out = play(withPresets("as Alex", "dungeon NBT_LOOT_CHEST location=5,64,5 presets=a,b",
                "interact 5 64 5", "close", "interact 5 64 5", "look", "click 0", "click 1", "close",
                "as Steve", "interact 5 64 5", "click 0", "click 1", "close"));
        // Alex opens twice, yet "You opened" appears once, so the preset is chosen and announced
        // only on his first open.
        Matcher opened = Pattern.compile("\\[Alex] You opened: (a|b)").matcher(out);
        assertTrue(opened.find(), out);
        String preset = opened.group(1);
        assertFalse(opened.find(), out);
        assertTrue(out.contains("[Alex] You must take all items"), out);
        // The reopened 27-slot "Loot Chest" shows the same preset's items from slot 0; a's single
        // stack is followed directly by the own-inventory section.
        assertTrue(out.contains("open: \"Loot Chest\" (27 slots)\n  0: "
                + (preset.equals("a") ? "DIAMOND x2\nown" : "APPLE x4\n  1: BREAD x1\nown")), out);
        // The step does not complete when Alex finishes; it waits until Steve has opened and
        // looted his own chest.
        assertTrue(out.indexOf("dungeon: step completed") > out.indexOf("[Steve] You opened:"), out);
        assertTrue(out.endsWith("dungeon: step completed\n" + END), out);
    }

    @Test
    void nothingCanBePutIntoAPlayersChest() {
        // Steve holds one stone, Alex joins, and Steve becomes the actor again before the step
        // starts; the chest is then opened at 0,64,0.
        String out = play(withPresets("give STONE", "as Alex", "as Steve", "dungeon NBT_LOOT_CHEST presets=b",
                "interact 0 64 0", "click 27 SHIFT_LEFT", "click 0 NUMBER_KEY", "click 1 SWAP_OFFHAND", "drag 2 28", "drag 28", "look"));
        // Shift-clicking own slot 27 (the first slot below the 27 chest slots), a number-key swap,
        // an off-hand swap and a drag touching chest slot 2 are each cancelled; a drag over own
        // slot 28 alone is allowed.
        assertTrue(out.contains("click cancelled\nclick cancelled\nclick cancelled\ndrag cancelled\ndrag allowed\n"), out);
        // After all attempts the chest still holds b's items and the stone is still in own slot 0.
        assertTrue(out.contains("  1: BREAD x1\nown inventory:\n  0: STONE x1\n"), out);
    }

    @Test
    void aKeyIsSpentToOpenAndAFinishedPlayerCannotReopen() {
        // With Alex present the per-player step waits for him, so it is still running when Steve
        // interacts again after finishing.
        String out = play(withPresets("as Alex", "as Steve", "dungeon NBT_LOOT_CHEST location=5,64,5 presets=b required_key=gold",
                "interact 5 64 5", "give TRIPWIRE_HOOK 1 sincedungeon:dungeon_key_id=iron",
                "give TRIPWIRE_HOOK 2 sincedungeon:dungeon_key_id=gold", "interact 5 64 5", "click 0", "close",
                "interact 5 64 5", "click 1", "close", "interact 5 64 5", "look"));
        // With no key at all, the first interact is refused.
        assertTrue(out.contains("[Steve] You need a key to open this chest!\n"), out);
        // The iron key does not match required_key=gold; the gold key is used and the chest opens
        // right after.
        assertTrue(out.contains("[Steve] You used your gold key.\nSteve opens \"Loot Chest\""), out);
        // Exactly one "You used your" message: reopening the chest to take the bread spends no
        // second key.
        assertEquals(out.indexOf("You used your"), out.lastIndexOf("You used your"), out);
        // Once both stacks are taken, interacting is refused and opens nothing; the iron key is
        // untouched and one of the two gold keys remains, followed by the looted apples and bread.
        assertTrue(out.endsWith("[Steve] You have already collected your share of the loot!\nopen: nothing\nown inventory:\n"
                + "  0: TRIPWIRE_HOOK x1 sincedungeon:dungeon_key_id=iron\n  1: TRIPWIRE_HOOK x1 sincedungeon:dungeon_key_id=gold\n"
                + "  2: APPLE x4\n  3: BREAD x1\n" + END), out);
    }

    @Test
    void theStepStopsWaitingForAPlayerWhoDiesOrLeaves() {
        // First run: Steve empties preset a, but the step waits for Alex until Alex dies. Second
        // run: Steve empties a shared chest with Bob present, and the step completes only once Bob
        // leaves.
        String out = play(withPresets("as Alex", "dungeon NBT_LOOT_CHEST presets=a", "as Steve", "interact 0 64 0", "click 0",
                "close", "die Alex", "as Bob", "dungeon NBT_LOOT_CHEST presets=a per_player=false", "as Steve",
                "interact 0 64 0", "click 0", "close", "quit Bob"));
        assertTrue(out.contains("Alex died\ndungeon: step completed\n"), out);
        assertTrue(out.endsWith("Bob left the game\ndungeon: step completed\n" + END), out);
    }

    @Test
    void theFactoryReadsEachSetting() {
        // The singular preset key is accepted, the <gold> tag is rendered out of the start
        // message, the key requirement is appended to the objective, and the chest is placed at
        // the negative z given.
        String out = play(withPresets("dungeon NBT_LOOT_CHEST location=7,70,-7 preset=b per_player=false required_key=gold"
                + " time_limit=30 time_penalty=2 start_message=<gold>Find the loot", "block 7 70 -7"));
        assertTrue(out.contains("dungeon: NBT_LOOT_CHEST starts; time limit 30 s, penalty 2\n[Steve] Find the loot\n"
                + "dungeon: objective: Loot the chest to proceed (b) (needs key: gold)\nblock 7 70 -7: CHEST\n  0: APPLE x4\n"), out);
    }

    @Test
    void parallelRunsEverySubActionAtOnceAndCompletesWhenAllHave() {
        // The write runs only when the server reads it, during the run, so /lapparallel reload is
        // what loads duo before the step starts.
        String out = play(withPresets(write("parallel_presets.yml", DUO), "/lapparallel reload", "dungeon PARALLEL preset=duo",
                "block 1 64 1", "block 2 64 2", "interact 1 64 1", "click 0", "close", "interact 2 64 2", "click 0", "click 1",
                "close", "block 1 64 1"));
        // Sub-action '2' is skipped for lacking a type and '3' because creating NOPE yields null;
        // the two chests still start together.
        assertTrue(out.contains("[PARALLEL] Sub-action '2' has no 'type' field – skipping.\n"), out);
        assertTrue(out.contains("[PARALLEL] createAction returned null for type 'NOPE' ('3') – is the type registered?\n"), out);
        // The objective joins every started sub-action's objective with " | ", and both chests are
        // placed with their presets.
        assertTrue(out.contains("dungeon: objective: Loot the chest to proceed (a) | Loot the chest to proceed (b)\n"
                + "block 1 64 1: CHEST\n  0: DIAMOND x2\nblock 2 64 2: CHEST\n  0: APPLE x4\n"), out);
        // Once chest a is emptied and closed, the objective shrinks to the remaining sub-action's
        // text.
        assertTrue(out.contains("\ndungeon: objective: Loot the chest to proceed (b)\nSteve opens \"Chest\""), out);
        // The step completes when the second chest is done, and by then the first chest's block is
        // air.
        assertTrue(out.endsWith("dungeon: step completed\nblock 1 64 1: AIR\n" + END), out);
    }

    @Test
    void stoppingParallelCleansUpEverySubActionAndNoValidSubActionCompletesAtOnce() {
        // Run before play, so the file is already present when the plugin loads and no reload is
        // needed.
        write("parallel_presets.yml", DUO).run();
        String out = play(withPresets("dungeon PARALLEL preset=duo", "dungeon stop", "block 1 64 1", "block 2 64 2",
                "dungeon PARALLEL preset=none"));
        // Stopping drops each sub-action's leftovers at its own chest, in sub-action order, then
        // clears both blocks.
        assertTrue(out.contains("dropped DIAMOND x2 at 1 64 1\ndropped APPLE x4 at 2 64 2\ndropped BREAD x1 at 2 64 2\n"
                + "dungeon: step stopped\nblock 1 64 1: AIR\nblock 2 64 2: AIR\n"), out);
        // With no sub-action started, the step completes at once and its objective stays at the
        // loading placeholder.
        assertTrue(out.endsWith("[PARALLEL] No valid sub-actions could be started – auto-completing.\n"
                + "dungeon: objective: Parallel objectives loading...\ndungeon: step completed\n" + END), out);
    }

    @Test
    void helpersTurnAnActionsMapAndAStoredPresetIntoSubActionConfigs() {
        Map<String, Object> chest = Map.of("type", "NBT_LOOT_CHEST");
        // Integer key 1 comes back as "1" and the non-map entry "x" is dropped; an actions value
        // that is not a map gives an empty list.
        List<Map.Entry<String, Map<String, Object>>> configs =
                SinceDungeonNBTChest.parseSubActionConfigs(Map.of("actions", Map.of(1, chest, "x", "text")));
        assertEquals(List.of(Map.entry("1", chest)), configs);
        assertEquals(List.of(), SinceDungeonNBTChest.parseSubActionConfigs(Map.of("actions", "none")));
        write("parallel_presets.yml", DUO).run();
        // An empty play starts and stops the server, so the plugin instance has loaded duo from
        // the file.
        play();
        List<Map<String, Object>> data = SinceDungeonNBTChest.inst().getParallelPresets().buildSubActionData("duo");
        // All four sub_actions come back, the typeless one and NOPE included; they are skipped
        // later, when the step starts.
        assertEquals(4, data.size());
        assertEquals(Map.of("type", "NBT_LOOT_CHEST", "location", "2,64,2", "presets", List.of("b"), "per_player", false), data.get(1));
    }

    @Test
    void presetPoolTakesAListACommaStringASinglePresetOrTheDefault() {
        // List entries are trimmed and blanks dropped; a comma string is split the same way, so
        // "a, b,,c" gives a, b and c.
        assertEquals(List.of("a", "b"), SinceDungeonNBTChest.parsePresetPool(Map.of("presets", List.of(" a", "b", " "))));
        assertEquals(List.of("a", "b", "c"), SinceDungeonNBTChest.parsePresetPool(Map.of("presets", "a, b,,c")));
        // When presets yields nothing, the trimmed preset value is used; a blank preset gives
        // "default".
        assertEquals(List.of("x"), SinceDungeonNBTChest.parsePresetPool(Map.of("presets", " , ", "preset", " x ")));
        assertEquals(List.of("default"), SinceDungeonNBTChest.parsePresetPool(Map.of("preset", "")));
    }

    @Test
    void vectorsFallBackToTheDefaultChestPosition() {
        // Parts are trimmed and a fourth is ignored; fewer than three parts or a non-number gives
        // 0,64,0.
        assertEquals(List.of(1.0, 2.5, -3.0), xyz(SinceDungeonNBTChest.parseVector(" 1, 2.5 ,-3,9")));
        assertEquals(List.of(0.0, 64.0, 0.0), xyz(SinceDungeonNBTChest.parseVector("1,2")));
        assertEquals(List.of(0.0, 64.0, 0.0), xyz(SinceDungeonNBTChest.parseVector("1,two,3")));
    }

    private static List<Double> xyz(Vector v) {
        return List.of(v.getX(), v.getY(), v.getZ());
    }

    @Test
    void aPlayersInventoryHasTheRowsOfTheHighestSlot() {
        // Each stored item is the Base64 of ItemStack.serializeAsBytes, the form presets.yml holds
        // per slot.
        String apple = Base64.getEncoder().encodeToString(new ItemStack(Material.APPLE).serializeAsBytes());
        write("presets.yml", "presets:\n  low: {items: {'5': " + apple + "}}\n  mid: {items: {'30': " + apple + "}}\n"
                + "  high: {items: {'0': " + apple + ", '60': " + apple + "}}\n").run();
        // Highest slot 5 gives 27 slots, 30 gives 36 (slot 30 is in row four), and 60 would need
        // seven rows but the view stops at 54 slots, showing only the apple in slot 0.
        String out = play("dungeon NBT_LOOT_CHEST presets=low", "interact 0 64 0", "dungeon stop",
                "dungeon NBT_LOOT_CHEST presets=mid", "interact 0 64 0", "dungeon stop",
                "dungeon NBT_LOOT_CHEST presets=high", "interact 0 64 0", "look");
        assertTrue(out.contains("Steve opens \"Loot Chest\" (27 slots)"), out);
        assertTrue(out.contains("Steve opens \"Loot Chest\" (36 slots)"), out);
        assertTrue(out.contains("open: \"Loot Chest\" (54 slots)\n  0: APPLE x1\nown inventory:\n"), out);
    }

    /** A step whose objective is its name. */
    abstract static class Step extends DungeonAction {
        /**
         * Empty hooks, so each subclass overrides only what its test needs.
         */
        @Override public void start(DungeonGame game) { }

        @Override public void onEvent(DungeonGame game, Event event) { }

        @Override public void cleanup(DungeonGame game) { }

        /**
         * The simple class name, which is why PARALLEL's joined objective reads "Ticker | Idle".
         */
        @Override public String getObjectiveText() {
            return getClass().getSimpleName();
        }
    }

    /** Completes on its third tick. */
    static class Ticker extends Step implements Tickable {
        /**
         * A static count that outlives each run; the test resets it first and reads it after play
         * returns.
         */
        static int ticks;

        @Override public void onTick(DungeonGame game) {
            // Pre-increment: the first tick makes 1, so forceComplete fires on the third tick,
            // which is the final "tick" after "tick 2".
            if (++ticks == 3) forceComplete();
        }
    }

    /** Not Tickable, so never ticked; completes when a player chats. */
    static class Idle extends Step {
        /**
         * Has an onTick but is not Tickable; if PARALLEL ever called it, the AssertionError would
         * fail the run.
         */
        public void onTick(DungeonGame game) {
            throw new AssertionError("ticked");
        }

        @Override public void onEvent(DungeonGame game, Event event) {
            // Completes on the first chat, which the test sends between the ticks.
            if (event instanceof AsyncChatEvent) forceComplete();
        }
    }

    @Test
    void parallelTicksOnlyTickableSubActionsAndCompletesOnATick() {
        // Reset the counter, which otherwise keeps its value across test methods in the same JVM.
        Ticker.ticks = 0;
        write("parallel_presets.yml", "presets:\n  t:\n    sub_actions:\n      '0': {type: TICKER}\n      '1': {type: IDLE}\n").run();
        // The Runnable runs when the server asks for its first line, so both types are registered
        // before the PARALLEL step starts.
        String out = play((Runnable) () -> {
            SinceDungeonAPI.get().registerCustomAction("TICKER", p -> new Ticker(), "", Material.PAPER, "", Map.of(), Map.of());
            SinceDungeonAPI.get().registerCustomAction("IDLE", p -> new Idle(), "", Material.PAPER, "", Map.of(), Map.of());
        }, "dungeon PARALLEL preset=t", "tick 2", "chat done", "tick");
        assertEquals(3, Ticker.ticks);
        // The objective drops Idle once the chat completes it, and the step completes on the third
        // tick with Ticker the last to finish.
        assertTrue(out.endsWith("dungeon: objective: Ticker | Idle\n[Steve] <Steve> done\ndungeon: objective: Ticker\n"
                + "dungeon: step completed\n" + END), out);
    }
}
