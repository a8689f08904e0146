// Stand-in for the SinceDungeon plugin's net.danh.sinceDungeon.managers.DungeonManager: the registered action types, their factories and metadata.
package net.danh.sinceDungeon.managers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.danh.sinceDungeon.actions.DungeonAction;

import org.bukkit.Material;

public class DungeonManager {

    public record ActionMeta(String displayName, Material icon, String description, Map<String, Object> defaults) {
    }

    private final Map<String, Function<Map<String, Object>, DungeonAction>> factories = new LinkedHashMap<>();
    private final Map<String, ActionMeta> metas = new LinkedHashMap<>();

    public void register(String type, Function<Map<String, Object>, DungeonAction> factory, ActionMeta meta) {
        factories.put(type, factory);
        metas.put(type, meta);
    }

    /** A new action of that type made from the params, or null when the type is not registered. */
    public DungeonAction createAction(String type, Map<String, Object> params) {
        Function<Map<String, Object>, DungeonAction> factory = factories.get(type);
        return factory == null ? null : factory.apply(params);
    }

    public ActionMeta getActionMeta(String type) {
        return metas.get(type);
    }

    public Set<String> getRegisteredActions() {
        return Collections.unmodifiableSet(factories.keySet());
    }
}
