// Stand-in for the SinceDungeon plugin's net.danh.sinceDungeon.api.SinceDungeonAPI, written from this project's calls: custom action registration and the manager.
package net.danh.sinceDungeon.api;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.danh.sinceDungeon.actions.DungeonAction;
import net.danh.sinceDungeon.managers.DungeonManager;

import org.bukkit.Material;

public class SinceDungeonAPI {

    private static SinceDungeonAPI instance;

    private final DungeonManager manager = new DungeonManager();

    /** Called by the stand-in server when it enables SinceDungeon, before the plugins that depend on it. */
    public static void enable() {
        instance = new SinceDungeonAPI();
    }

    public static SinceDungeonAPI get() {
        return instance;
    }

    public DungeonManager getManager() {
        return manager;
    }

    public void registerCustomAction(String id, Function<Map<String, Object>, DungeonAction> factory,
                                     String description, Material icon, String displayName,
                                     Map<String, Object> defaults, Map<String, List<String>> prompts) {
        manager.register(id, factory, new DungeonManager.ActionMeta(displayName, icon, description, defaults));
    }
}
