/*
 * Sets up a dungeon add-on on enable: it loads item presets, registers the preset and
 * parallel-editor listeners, adds two custom actions (NBT_LOOT_CHEST and PARALLEL) to
 * SinceDungeonAPI, and registers the /sdnbt and /lapparallel commands through Paper's lifecycle
 * COMMANDS event. Each action is registered as a factory that turns a raw parameter map into a
 * configured action, using the static helpers at the bottom to coerce values and fall back to
 * defaults. PARALLEL reads its sub-actions from the ParallelPresetManager config each time the
 * factory runs, so preset edits show up in actions built afterwards. On disable only the item
 * presets are saved.
 */
package dev.lap.nbtchest;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import dev.lap.nbtchest.action.NBTLootChestAction;
import dev.lap.nbtchest.action.ParallelAction;
import dev.lap.nbtchest.command.NBTChestCommand;
import dev.lap.nbtchest.gui.PresetEditorListener;
import dev.lap.nbtchest.manager.PresetManager;
import dev.lap.nbtchest.parallel.ParallelChatListener;
import dev.lap.nbtchest.parallel.ParallelCommand;
import dev.lap.nbtchest.parallel.ParallelEditorGUI;
import dev.lap.nbtchest.parallel.ParallelEditorListener;
import dev.lap.nbtchest.parallel.ParallelPresetManager;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.danh.sinceDungeon.api.SinceDungeonAPI;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public final class SinceDungeonNBTChest extends JavaPlugin {

    /**
     * Static handle returned by inst(); it stays null until onEnable runs, so code calling inst()
     * earlier gets null.
     */
    private static SinceDungeonNBTChest instance;

    private PresetManager           presetManager;
    private PresetEditorListener    editorListener;
    private ParallelPresetManager   parallelPresets;

    // =========================================================================
    // Lifecycle
    // =========================================================================

    @Override
    public void onEnable() {
        // Assigned before any manager or listener is built, so objects created below can already
        // reach the plugin through inst().
        instance = this;

        presetManager  = new PresetManager(this);
        // Presets are loaded before the editor listener, actions and commands are registered, so
        // none of them sees an empty manager.
        presetManager.load();

        editorListener = new PresetEditorListener(this);
        getServer().getPluginManager().registerEvents(editorListener, this);

        // This runs before parallelPresets is assigned further down. The PARALLEL factory reads
        // that field only when it is invoked, so it must not be called before onEnable finishes.
        registerActions();
        registerCommand();

        getLogger().info("SinceDungeon-NBTChest enabled. Actions: NBT_LOOT_CHEST, PARALLEL");

        // ---- Parallel preset system ----
        parallelPresets = new ParallelPresetManager(this);
        // The same GUI instance is shared by the editor listener and the /lapparallel command, so
        // both work on one view of parallelPresets.
        ParallelEditorGUI  parallelGui = new ParallelEditorGUI(this, parallelPresets);
        ParallelEditorListener parallelEditor = new ParallelEditorListener(this, parallelPresets, parallelGui);
        getServer().getPluginManager().registerEvents(parallelEditor, this);
        // The chat listener is handed the editor listener, not the GUI, so it works through the
        // editor listener's state.
        getServer().getPluginManager().registerEvents(new ParallelChatListener(this, parallelEditor), this);
        registerParallelCommand(new ParallelCommand(parallelGui, parallelPresets));
    }

    /** Returns the ParallelPresetManager. */
    public ParallelPresetManager getParallelPresets() { return parallelPresets; }

    @Override
    public void onDisable() {
        // presetManager is null if onEnable failed before assigning it, and saving would then
        // throw. Parallel presets are not saved here.
        if (presetManager != null) presetManager.save();
        getLogger().info("SinceDungeon-NBTChest disabled.");
    }

    public static SinceDungeonNBTChest inst() { return instance; }
    public PresetManager getPresetManager()   { return presetManager; }
    public PresetEditorListener getEditorListener() { return editorListener; }

    // =========================================================================
    // Custom action registration
    // =========================================================================

    private void registerActions() {
        // Both actions are registered on this single API instance.
        SinceDungeonAPI api = SinceDungeonAPI.get();

        // ---- NBT Loot Chest ----
        Map<String, Object> nbtDefaults = new HashMap<>();
        // These defaults match the fallbacks the factory passes to the getters below, so an
        // editor-created entry and an entry missing a key build the same action.
        nbtDefaults.put("location",      "0,64,0");
        nbtDefaults.put("presets",       new ArrayList<>(List.of("my_preset")));
        nbtDefaults.put("per_player",    true);
        nbtDefaults.put("required_key",  "NONE");
        nbtDefaults.put("time_limit",    -1);
        nbtDefaults.put("time_penalty",  1);

        // Each key maps to help lines shown to whoever edits that parameter.
        Map<String, List<String>> nbtPrompts = new HashMap<>();
        nbtPrompts.put("location", List.of(
                "Chest location as x,y,z (dungeon-relative)."));
        nbtPrompts.put("presets", List.of(
                "Each line is one preset name. If multiple are listed, one is chosen at random.",
                "  Left click: add a preset line",
                "  Right click: remove the last line",
                "  Shift-Right click a line: delete it",
                "Use /sdnbt list to see presets, /sdnbt create <name> to make new ones."));
        nbtPrompts.put("per_player", List.of(
                "true  → each player draws a random preset independently.",
                "false → one preset drawn at start; all players share the chest."));
        nbtPrompts.put("required_key", List.of(
                "Key ID required to open this chest, or NONE."));
        nbtPrompts.put("time_limit", List.of(
                "Seconds before time penalty. -1 = no limit."));
        nbtPrompts.put("time_penalty", List.of(
                "Points deducted per second overtime."));

        // The factory runs once for every configured entry and returns a fresh action each time,
        // so no state is shared between chests.
        api.registerCustomAction(
                "NBT_LOOT_CHEST",
                params -> {
                    // Example: location "30,63,69" gives Vector(30,63,69); presets
                    // ["food","tools"] gives that pool; a missing per_player gives true; a missing
                    // required_key gives "NONE".
                    NBTLootChestAction action = new NBTLootChestAction(
                            parseVector(getString(params, "location", "0,64,0")),
                            parsePresetPool(params),
                            getBool(params, "per_player", true),
                            getString(params, "required_key", "NONE"));
                    action.setTimeLimitSeconds(getInt(params, "time_limit", -1));
                    action.setTimeLimitPenalty(getInt(params, "time_penalty", 1));
                    // start_message has no default or prompt, so it is set only when the config
                    // supplies one. An empty or missing value leaves the action's own messages
                    // unchanged.
                    List<String> m = getStringList(params, "start_message");
                    if (!m.isEmpty()) action.setStartMessages(m);
                    return action;
                },
                "Loot chest with full NBT items. Supports a preset pool – one chosen at random.",
                Material.CHEST, "&6&lLAP: NBT Loot Chest",
                nbtDefaults,
                nbtPrompts
        );

        // ---- Parallel Actions ----
        Map<String, Object> parallelDefaults = new HashMap<>();
        // An empty preset name is passed straight to getSubActionKeys, so the resulting action has
        // whatever sub-actions that call returns for "".
        parallelDefaults.put("preset",        "");
        parallelDefaults.put("time_limit",    -1);
        parallelDefaults.put("time_penalty",  1);

        Map<String, List<String>> parallelPrompts = new HashMap<>();
        parallelPrompts.put("preset", List.of(
                "Name of the parallel preset to run (created via /lapparallel).",
                "All sub-actions inside that preset run at the same time."));

        api.registerCustomAction(
                "PARALLEL",
                params -> {
                    // getString returns toString() of the value, so a numeric preset name in YAML
                    // is also matched as text.
                    String presetName = getString(params, "preset", "");
                    // Build sub-action configs from the preset.
                    List<Map.Entry<String, Map<String, Object>>> subConfigs =
                            new ArrayList<>();
                    // The keys are resolved against the live config at build time, so presets
                    // changed through /lapparallel apply to actions built later.
                    List<String> keys = parallelPresets.getSubActionKeys(presetName);
                    for (String key : keys) {
                        ConfigurationSection sec = parallelPresets.getConfig()
                                .getConfigurationSection(parallelPresets.subActionsPath(presetName) + "." + key);
                        // A key with no matching section is skipped and does not stop the other
                        // sub-actions from being built.
                        if (sec == null) continue;
                        Map<String, Object> data = new LinkedHashMap<>();
                        // Only top-level fields are copied, because of getKeys(false). Nested
                        // sections stay as ConfigurationSection values, and the LinkedHashMap
                        // keeps the fields in config order.
                        for (String field : sec.getKeys(false)) data.put(field, sec.get(field));
                        subConfigs.add(Map.entry(key, data));
                    }
                    // subConfigs keeps the order of the preset keys; an empty list is still passed
                    // to ParallelAction.
                    ParallelAction action = new ParallelAction(subConfigs);
                    action.setTimeLimitSeconds(getInt(params, "time_limit", -1));
                    action.setTimeLimitPenalty(getInt(params, "time_penalty", 1));
                    List<String> m = getStringList(params, "start_message");
                    if (!m.isEmpty()) action.setStartMessages(m);
                    return action;
                },
                "Runs all sub-actions of a LAP Parallel preset simultaneously. Completes when ALL finish.",
                Material.COMPARATOR, "&b&lLAP: Parallel Actions",
                parallelDefaults,
                parallelPrompts
        );
    }

    // =========================================================================
    // Command registration
    // =========================================================================

    private void registerCommand() {
        NBTChestCommand handler = new NBTChestCommand(this);
        // Commands are registered from the COMMANDS lifecycle event rather than plugin.yml. The
        // one handler instance serves both the bare literal and the greedy-argument form.
        getLifecycleManager().registerEventHandler(
                LifecycleEvents.COMMANDS,
                event -> event.registrar().register(
                        Commands.literal("sdnbt")
                                .executes(ctx -> { handler.execute(ctx.getSource().getSender(), new String[0]); return Command.SINGLE_SUCCESS; })
                                .then(Commands.argument("args", StringArgumentType.greedyString())
                                        .suggests((ctx, builder) -> {
                                            // The greedy argument hands back the whole tail.
                                            // Example: for "create fo", parts is ["create","fo"]
                                            // and lastSpace is 6.
                                            String remaining = builder.getRemaining();
                                            // The -1 limit keeps a trailing empty part, so "create
                                            // " gives ["create",""] and the handler can tell that
                                            // a new word has begun.
                                            String[] parts = remaining.split(" ", -1);
                                            int lastSpace = remaining.lastIndexOf(' ');
                                            // A new builder offset past the last space makes
                                            // suggestions replace only the word being typed, e.g.
                                            // "fo" at start+7, and not the whole argument.
                                            SuggestionsBuilder wordBuilder = lastSpace >= 0
                                                    ? new SuggestionsBuilder(builder.getInput(), builder.getStart() + lastSpace + 1)
                                                    : builder;
                                            List<String> opts = handler.complete(ctx.getSource().getSender(), parts);
                                            // A null from complete simply yields no suggestions.
                                            if (opts != null) opts.forEach(wordBuilder::suggest);
                                            return wordBuilder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            String raw = StringArgumentType.getString(ctx, "args");
                                            // Repeated spaces give empty elements: "a  b" splits
                                            // into ["a","","b"], and the handler receives them
                                            // unchanged.
                                            String[] args = raw.split(" ", -1);
                                            handler.execute(ctx.getSource().getSender(), args);
                                            return Command.SINGLE_SUCCESS;
                                        })
                                )
                                .build(),
                        "Manage NBTChest item presets",
                        List.of()
                )
        );
    }

    /**
     * Same structure as registerCommand, for the parallel-preset handler.
     */
    private void registerParallelCommand(ParallelCommand handler) {
        getLifecycleManager().registerEventHandler(
                LifecycleEvents.COMMANDS,
                event -> event.registrar().register(
                        Commands.literal("lapparallel")
                                .executes(ctx -> { handler.execute(ctx.getSource().getSender(), new String[0]); return Command.SINGLE_SUCCESS; })
                                .then(Commands.argument("args", StringArgumentType.greedyString())
                                        .suggests((ctx, builder) -> {
                                            String remaining = builder.getRemaining();
                                            String[] parts = remaining.split(" ", -1);
                                            int lastSpace = remaining.lastIndexOf(' ');
                                            SuggestionsBuilder wordBuilder = lastSpace >= 0
                                                    ? new SuggestionsBuilder(builder.getInput(), builder.getStart() + lastSpace + 1)
                                                    : builder;
                                            List<String> opts = handler.complete(ctx.getSource().getSender(), parts);
                                            if (opts != null) opts.forEach(wordBuilder::suggest);
                                            return wordBuilder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            String raw = StringArgumentType.getString(ctx, "args");
                                            String[] args = raw.split(" ", -1);
                                            handler.execute(ctx.getSource().getSender(), args);
                                            return Command.SINGLE_SUCCESS;
                                        })
                                )
                                .build(),
                        "Edit LAP Parallel presets",
                        List.of()
                )
        );
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    /**
     * Parses the "actions" sub-map from params and returns it as a list of
     * sub-action configs in insertion order. Each entry is a key+params-map
     * pair represented as {@code Map.entry(key, paramsMap)}.
     *
     * Config shape in YAML:
     * <pre>
     * actions:
     *   "1":
     *     type: NBT_LOOT_CHEST
     *     location: "30,63,69"
     *     preset: food
     * </pre>
     */
    public static List<Map.Entry<String, Map<String, Object>>> parseSubActionConfigs(
            Map<String, Object> params) {
        // Anything other than a Map under "actions", including a missing key, returns an empty,
        // immutable list.
        Object v = params.get("actions");
        if (v instanceof Map<?,?> rawMap) {
            List<Map.Entry<String, Map<String, Object>>> result =
                    new ArrayList<>();
            for (Map.Entry<?, ?> e : rawMap.entrySet()) {
                // Entries whose value is not a map are dropped silently. Keys are converted with
                // String.valueOf, so numeric YAML keys such as 1 become "1".
                if (e.getValue() instanceof Map<?,?> sub) {
                    // The cast is unchecked, so the map is used as-is and its keys are not
                    // verified to be strings.
                    result.add(Map.entry(String.valueOf(e.getKey()), (Map<String, Object>) sub));
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * Parses the preset pool from params.
     * Accepts either a List (YAML list) or a comma-separated String.
     * Falls back to the single "preset" key, then to "default".
     */
    public static List<String> parsePresetPool(Map<String, Object> params) {
        Object v = params.get("presets");
        // A list whose entries are all blank falls through to "preset", then "default". Elements
        // are assumed to be Strings.
        if (v instanceof List<?> l && !l.isEmpty()) {
            // Example: ["food", " ", " tools "] gives ["food","tools"]. A non-String element
            // throws ClassCastException when String::trim reaches it.
            List<String> pool = ((List<String>) l).stream().map(String::trim)
                    .filter(s -> !s.isBlank()).collect(Collectors.toList());
            if (!pool.isEmpty()) return pool;
        }
        if (v instanceof String s && !s.isBlank()) {
            // Example: "food, ,tools" splits and trims to ["food","tools"], while ", ," leaves
            // nothing and falls through.
            List<String> pool = Arrays.stream(s.split(","))
                    .map(String::trim).filter(e -> !e.isBlank())
                    .collect(Collectors.toList());
            if (!pool.isEmpty()) return pool;
        }
        // Single-preset fallback
        Object pv = params.get("preset");
        // The pool is never empty: if both presets and preset are unusable, the one-item list
        // ["default"] is returned.
        if (pv instanceof String preset && !preset.isBlank()) return List.of(preset.trim());
        return List.of("default");
    }

    public static String getString(Map<String, Object> p, String key, String def) {
        // A present value of any type is turned into text, so 5 becomes "5". Only a missing or
        // null value gives def.
        Object v = p.get(key); return v != null ? v.toString() : def;
    }

    public static boolean getBool(Map<String, Object> p, String key, boolean def) {
        Object v = p.get(key);
        if (v instanceof Boolean b) return b;
        // Any non-Boolean value is parsed as text, where only "true" in any case gives true. "yes"
        // or 1 gives false, not def.
        if (v != null) return Boolean.parseBoolean(v.toString());
        return def;
    }

    public static int getInt(Map<String, Object> p, String key, int def) {
        Object v = p.get(key);
        // Numbers are truncated toward zero, so 2.9 becomes 2. A string such as "2.5" or "abc"
        // fails to parse and falls back to def.
        if (v instanceof Number n) return n.intValue();
        if (v != null) try { return Integer.parseInt(v.toString()); } catch (NumberFormatException ignored) {}
        return def;
    }

    public static List<String> getStringList(Map<String, Object> p, String key) {
        Object v = p.get(key);
        // The list is returned unchecked and uncopied, so its elements are not verified to be
        // strings.
        if (v instanceof List<?> l) return (List<String>) l;
        // A single non-blank string becomes a one-item list. Blank strings and other types give an
        // empty list.
        if (v instanceof String s && !s.isBlank()) return List.of(s);
        return List.of();
    }

    public static Vector parseVector(String s) {
        // s must not be null, because trim is called on it directly. Callers here pass it through
        // getString with a non-null default.
        String[] pts = s.trim().split(",");
        // Fewer than three parts, e.g. "1,2", gives the fallback (0,64,0). Extra parts, as in
        // "1,2,3,4", are ignored and the first three are used.
        if (pts.length < 3) return new Vector(0, 64, 0);
        try {
            return new Vector(Double.parseDouble(pts[0].trim()),
                    Double.parseDouble(pts[1].trim()),
                    Double.parseDouble(pts[2].trim()));
        } catch (NumberFormatException e) {
            // Any unparsable part, as in "a,2,3", gives the same (0,64,0) fallback used for too
            // few parts.
            return new Vector(0, 64, 0);
        }
    }
}
