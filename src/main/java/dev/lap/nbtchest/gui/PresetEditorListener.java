/*
 * Runs the preset chest editor. openEditor builds a 54-slot inventory owned by an EditorHolder,
 * prefills it with the preset's stored items, and records the holder in a per-player session map.
 * While that session exists, the click and drag handlers uncancel events on the editor inventory.
 * onClose removes the session and, when the closed inventory is the editor's own and holds items,
 * stores the contents through PresetManager.savePreset.
 */
package dev.lap.nbtchest.gui;

import dev.lap.nbtchest.SinceDungeonNBTChest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Listener for the Preset inventory editor.
 *
 * Player opens an inventory via /sdnbt edit <name> / create <name>.
 * On inventory close, all items are saved into PresetManager.
 */
public class PresetEditorListener implements Listener {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final SinceDungeonNBTChest plugin;

    /** Custom InventoryHolder identifying open editor sessions. */
    public static class EditorHolder implements InventoryHolder {
        private final UUID   playerUuid;
        private final String presetName;
        /**
         * This field is not final because Bukkit.createInventory needs the holder before the
         * inventory exists. openEditor fills it through setInventory right after creation.
         */
        private       Inventory inventory;

        public EditorHolder(UUID playerUuid, String presetName) {
            this.playerUuid = playerUuid;
            this.presetName = presetName;
        }

        public UUID   getPlayerUuid() { return playerUuid; }
        public String getPresetName() { return presetName;  }

        @Override public Inventory getInventory()          { return inventory; }
        public void setInventory(Inventory inv)            { this.inventory = inv; }
    }

    /**
     * Each player UUID has at most one session, so opening a second editor replaces the first
     * holder in this map.
     */
    private final Map<UUID, EditorHolder> sessions = new HashMap<>();

    public PresetEditorListener(SinceDungeonNBTChest plugin) {
        this.plugin = plugin;
    }

    // ------------------------------------------------------------------ //
    //  Open editor
    // ------------------------------------------------------------------ //

    /**
     * Opens a 54-slot inventory showing the preset. Items are pre-filled
     * if the preset already exists (edit mode).
     */
    public void openEditor(Player player, String presetName) {
        EditorHolder holder = new EditorHolder(player.getUniqueId(), presetName);
        Component title = MM.deserialize(
                "<dark_gray>[<gold>NBTChest<dark_gray>] <white>Editing: <yellow>" + presetName);

        // 54 slots give six rows of nine, which matches the slot range checked below.
        Inventory inv = Bukkit.createInventory(holder, 54, title);
        holder.setInventory(inv);

        // getItems returns clones, so moving items in the editor doesn't touch the stored preset
        // until the close handler saves. Stored slots outside 0–53 are skipped.
        Map<Integer, ItemStack> existing = plugin.getPresetManager().getItems(presetName);
        if (existing != null) {
            existing.forEach((slot, item) -> {
                if (slot >= 0 && slot < inv.getSize()) inv.setItem(slot, item);
            });
        }

        // The session is recorded before openInventory. A close event for an inventory the player
        // already had open then finds this new holder, fails the identity check in onClose and
        // puts it back.
        sessions.put(player.getUniqueId(), holder);
        player.openInventory(inv);
        player.sendMessage(MM.deserialize(
            "<gray>Place items freely. <white>Close</white> the inventory when done to save."));
    }

    // ------------------------------------------------------------------ //
    //  Inventory close → save
    // ------------------------------------------------------------------ //

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        // The session is removed on every close by this player and restored below only if the
        // closed inventory is not the editor.
        EditorHolder holder = sessions.remove(player.getUniqueId());
        if (holder == null) return;

        // Verify this is the inventory we opened (not another plugin's)
        if (!holder.getInventory().equals(event.getInventory())) {
            sessions.put(player.getUniqueId(), holder); // put back
            return;
        }

        String presetName   = holder.getPresetName();
        // getContents covers all 54 slots with nulls for empty ones, so an array index is the slot
        // number.
        ItemStack[] contents = event.getInventory().getContents();

        // Count stored items
        int count = 0;
        // This uses the same null and isItem filter as savePreset, so the count equals the number
        // of entries that get stored.
        for (ItemStack item : contents) if (item != null && item.getType().isItem()) count++;

        // An empty close leaves any previously stored preset unchanged, so clearing every item in
        // edit mode does not delete the preset.
        if (count == 0) {
            player.sendMessage(MM.deserialize(
                "<yellow>Editor was empty – preset <white>" + presetName + "</white> was <red>not</red> saved."));
            return;
        }

        // savePreset clones each item and rewrites the whole presets.yml file.
        plugin.getPresetManager().savePreset(presetName, contents);
        player.sendMessage(MM.deserialize(
            "<green>Preset <white>" + presetName + "</white> saved with <white>" + count + "</white> item(s)."));
        player.sendMessage(MM.deserialize(
            "<gray>Use in dungeon YAML: <white>preset: \"" + presetName + "\""));
    }

    // ------------------------------------------------------------------ //
    //  Keep editor interactions allowed while the editor is open
    // ------------------------------------------------------------------ //

    @EventHandler(priority = EventPriority.LOW)
    public void onClick(InventoryClickEvent event) {
        // At LOW priority this runs after LOWEST handlers and before NORMAL ones, so it only lifts
        // earlier cancellations, and later handlers can still cancel.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        EditorHolder holder = sessions.get(player.getUniqueId());
        if (holder == null) return;
        // Allow normal inventory interaction (place/take items), never cancel
        if (holder.getInventory().equals(event.getView().getTopInventory())) {
            event.setCancelled(false);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        EditorHolder holder = sessions.get(player.getUniqueId());
        if (holder == null) return;
        // Drags are handled the same way as clicks, so items can be spread across editor slots.
        if (holder.getInventory().equals(event.getView().getTopInventory())) {
            event.setCancelled(false);
        }
    }

    // ------------------------------------------------------------------ //
    //  Helpers
    // ------------------------------------------------------------------ //

    /** Check if a player currently has an open editor session. */
    public boolean hasOpenSession(UUID uuid) {
        // This is true from openEditor until the editor inventory closes.
        return sessions.containsKey(uuid);
    }
}
