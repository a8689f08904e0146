/*
 * Runs a dungeon objective around one chest block: start places it, onEvent routes interact,
 * close, click, drag, quit and death events to handlers, and cleanup removes it and resets all
 * runtime state. In shared mode the real chest's inventory is filled once from one random preset.
 * In per-player mode each player gets a lazily built virtual inventory from their own random
 * preset, kept in personalHolders. Clicks and drags are filtered so items can leave the chest but
 * not be put in. A player is recorded as finished on closing the chest empty, and the action
 * completes once every active participant is finished.
 */
package dev.lap.nbtchest.action;

import dev.lap.nbtchest.SinceDungeonNBTChest;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.danh.sinceDungeon.actions.DungeonAction;
import net.danh.sinceDungeon.models.DungeonGame;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Places a chest whose inventory is filled with items loaded from a preset
 * picked at random from a pool. Supports both per-player (virtual)
 * and shared (real world) modes.
 *
 * <p>An optional required key gates access: players must
 * hold an item tagged with
 * {@code PersistentDataContainer("sincedungeon:dungeon_key_id") == requiredKey}
 * and one key is <strong>consumed on a player's first open</strong>.</p>
 *
 * <p>The chest is considered complete when all active participants have
 * closed the inventory with zero items remaining; a participant who leaves
 * or dies stops counting as active.</p>
 */
public class NBTLootChestAction extends DungeonAction {

    // Key used to identify dungeon keys via PersistentDataContainer
    private static final NamespacedKey DUNGEON_KEY_NS =
            new NamespacedKey("sincedungeon", "dungeon_key_id");

    /**
     * Parses every MiniMessage string this class sends to players.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();
    /**
     * One Random shared by all instances for preset picks; each pick is uniform over the list, so
     * a name listed twice in the pool is twice as likely.
     */
    private static final Random RANDOM = new Random();

    // ── Config ────────────────────────────────────────────────────────────────
    private final Vector chestPosition;
    private final List<String> presetPool;
    private final boolean perPlayer;
    private final String requiredKey;

    // ── Runtime ───────────────────────────────────────────────────────────────
    /** The placed chest block; in per-player mode clicking it opens a virtual inventory. */
    private Block chestBlock;
    /** The preset assigned for the entire game in shared mode. */
    private String sharedPreset;
    /** Per-player preset assignment so reopening gives the same loot. */
    private final Map<UUID, String> playerPresets = new HashMap<>();
    /** Open virtual inventories per player. */
    private final Map<UUID, VirtualChestHolder> personalHolders = new HashMap<>();
    /** Players who have opened and emptied the inventory. */
    private final Set<UUID> finishedPlayers = new HashSet<>();
    /** Players who have spent a key, so reopening does not take another. */
    private final Set<UUID> keyedPlayers = new HashSet<>();
    /** Start messages cached so we can broadcast them in {@link #start}. */
    private List<String> startMessages = Collections.emptyList();

    public NBTLootChestAction(Vector chestPosition,
                               List<String> presetPool,
                               boolean perPlayer,
                               String requiredKey) {
        this.chestPosition = chestPosition;
        // A null or empty pool falls back to a single "default" preset, so pickRandom never sees
        // an empty list and nextInt never gets zero.
        this.presetPool = (presetPool != null && !presetPool.isEmpty())
                ? presetPool : List.of("default");
        this.perPlayer = perPlayer;
        // "NONE" acts as the no-key sentinel; every check compares it case-insensitively, so
        // "none" in config also turns the gate off.
        this.requiredKey = (requiredKey == null) ? "NONE" : requiredKey;
    }

    @Override
    public void start(DungeonGame game) {
        if (!perPlayer) {
            // Shared mode: place a real chest in the world, fill it now
            sharedPreset = pickRandom(presetPool);
            // The preset is loaded before the block is placed, so an empty or missing preset
            // completes the action at once with no chest placed and no start messages sent.
            Map<Integer, ItemStack> items = loadItems(sharedPreset);
            if (items == null || items.isEmpty()) {
                warnEmpty(sharedPreset);
                forceComplete();
                return;
            }
            Location loc = game.resolveBlockLocation(chestPosition);
            chestBlock = loc.getBlock();
            // Passing false places the chest without applying physics updates.
            chestBlock.setType(Material.CHEST, false);
            BlockState state = chestBlock.getState();
            if (state instanceof Chest chest) {
                Inventory inv = chest.getBlockInventory();
                // Clearing first means the chest holds only preset items, even if the block
                // already was a chest with contents.
                inv.clear();
                fillInventory(inv, items);
            }
        } else {
            // Per-player: place an empty chest as the interaction point
            Location loc = game.resolveBlockLocation(chestPosition);
            chestBlock = loc.getBlock();
            // We leave the block as the chest model but we'll use virtual inventories
            chestBlock.setType(Material.CHEST, false);
        }

        // Broadcast start messages
        broadcastStartMessages(game);
    }

    @Override
    public void onEvent(DungeonGame game, Event event) {
        // Events arrive unfiltered, so each handler checks for itself whether the event concerns
        // this chest.
        if (event instanceof PlayerInteractEvent e) {
            handleInteract(game, e);
        } else if (event instanceof InventoryCloseEvent e) {
            handleClose(game, e);
        } else if (event instanceof InventoryClickEvent e) {
            handleClick(e);
        } else if (event instanceof InventoryDragEvent e) {
            handleDrag(e);
        } else if (event instanceof PlayerQuitEvent || event instanceof PlayerDeathEvent) {
            // Rechecked a tick later, once the player no longer counts as online or alive.
            Bukkit.getScheduler().runTaskLater(SinceDungeonNBTChest.inst(), () -> checkCompletion(game), 1L);
        }
    }

    @Override
    public void cleanup(DungeonGame game) {
        // Close any open virtual inventories
        personalHolders.forEach((uuid, holder) -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) p.closeInventory();
        });

        // Remove the placed chest block
        if (chestBlock != null && chestBlock.getType() == Material.CHEST) {
            if (!perPlayer) {
                // Drop leftover items if any (in case inventory wasn't cleared)
                BlockState state = chestBlock.getState();
                if (state instanceof Chest chest) {
                    for (ItemStack item : chest.getBlockInventory().getContents()) {
                        if (item != null && item.getType() != Material.AIR) {
                            // Leftover shared loot is spilled at the chest's location before the
                            // block is turned to air.
                            chestBlock.getWorld().dropItemNaturally(chestBlock.getLocation(), item);
                        }
                    }
                }
            }
            chestBlock.setType(Material.AIR);
        }

        // Every map and set is reset, so nothing from this run carries into a later start on the
        // same instance.
        personalHolders.clear();
        playerPresets.clear();
        finishedPlayers.clear();
        keyedPlayers.clear();
        sharedPreset = null;
        chestBlock = null;
    }

    @Override
    public String getObjectiveText() {
        // Example: a pool of ["gold", "iron"] shows "2 possible presets", while ["gold"] shows the
        // name itself.
        String pool = (presetPool.size() == 1)
                ? "<white>" + presetPool.get(0)
                : "<white>" + presetPool.size() + " possible presets";
        // The key suffix is empty when the sentinel is set, leaving just the pool part.
        String key = requiredKey.equalsIgnoreCase("NONE") ? "" : " <gray>(needs key: <white>" + requiredKey + "<gray>)";
        return "<gold>Loot the chest to proceed <dark_gray>(" + pool + "<dark_gray>)" + key;
    }

    @Override
    public void setStartMessages(List<String> messages) {
        super.setStartMessages(messages);
        // The local copy is kept non-null so broadcastStartMessages can call isEmpty without a
        // null check.
        this.startMessages = messages != null ? messages : Collections.emptyList();
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Event handlers
    // ─────────────────────────────────────────────────────────────────────────

    private void handleInteract(DungeonGame game, PlayerInteractEvent event) {
        // Only right-clicks on a block count, and only when that block equals the placed chest.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (!event.hasBlock()) return;
        Block clicked = event.getClickedBlock();
        if (chestBlock == null || !chestBlock.equals(clicked)) return;

        Player player = event.getPlayer();
        // Cancelling stops the vanilla chest from opening, so the empty world chest is never shown
        // in per-player mode and the shared inventory opens only through this path.
        event.setCancelled(true);

        UUID uid = player.getUniqueId();
        // Finished players are turned away before the key gate, so they never spend another key.
        if (finishedPlayers.contains(uid)) {
            send(player, "<red>You have already collected your share of the loot!");
            return;
        }

        // Key gate check
        if (!requiredKey.equalsIgnoreCase("NONE") && !keyedPlayers.contains(uid)) {
            ItemStack key = findKey(player);
            if (key == null) {
                send(player, "<red>You need a key to open this chest!");
                return;
            }
            // Consume one key
            key.setAmount(key.getAmount() - 1);
            keyedPlayers.add(uid);
            send(player, "<green>You used your <white>" + requiredKey + " <green>key.");
        }

        if (perPlayer) {
            // computeIfAbsent builds the inventory only on first open; later opens reuse the same
            // Inventory, so items left behind are still there and nothing is refilled.
            VirtualChestHolder holder = personalHolders.computeIfAbsent(uid, u -> {
                // Assign preset for this player once
                String assigned = playerPresets.computeIfAbsent(u, id -> pickRandom(presetPool));
                Map<Integer, ItemStack> items = loadItems(assigned);
                if (items == null || items.isEmpty()) {
                    warnEmpty(assigned);
                    // An empty or missing preset still yields an empty 27-slot inventory, so the
                    // player can close it at once and be counted as finished.
                    items = Collections.emptyMap();
                }
                // The preset name is shown only when the pool offers a choice, and only on first
                // open, since this runs inside computeIfAbsent.
                if (presetPool.size() > 1) {
                    send(player, "<gray>You opened: <white>" + assigned);
                }

                int size = computeInventorySize(items);
                Component title = MM.deserialize("<gold><bold>Loot Chest");
                // The inventory is created without a holder; it is later recognised by equality
                // with the stored one, not by its holder.
                Inventory inv = Bukkit.createInventory(null, size, title);
                fillInventory(inv, items);

                VirtualChestHolder h = new VirtualChestHolder(u);
                h.setInventory(inv);
                return h;
            });
            player.openInventory(holder.getInventory());
        } else {
            // Shared mode: open the real chest
            BlockState state = chestBlock.getState();
            if (state instanceof Chest chest) {
                // Every player opens the same block inventory, so loot taken by one is gone for
                // the others.
                player.openInventory(chest.getBlockInventory());
            }
        }
    }

    private void handleClose(DungeonGame game, InventoryCloseEvent event) {
        // Only Player viewers can be recorded as finished.
        if (!(event.getPlayer() instanceof Player player)) return;
        UUID uid = player.getUniqueId();
        Inventory inv = event.getInventory();

        // ours is true only when the closed inventory is this player's stored virtual one or the
        // placed chest's block inventory, so closes of unrelated inventories are ignored.
        boolean ours;
        if (perPlayer) {
            VirtualChestHolder holder = personalHolders.get(uid);
            ours = holder != null && holder.getInventory().equals(inv);
        } else {
            ours = chestBlock != null
                    && chestBlock.getType() == Material.CHEST
                    && chestBlock.getState() instanceof Chest chest
                    && chest.getBlockInventory().equals(inv);
        }
        if (!ours) return;

        // Check that all items are taken
        if (!isInventoryEmpty(inv)) {
            send(player, "<yellow>You must take <white>all <yellow>items before you can finish this chest!");
            return;
        }

        // In shared mode every player who closes the emptied chest is recorded, while participants
        // who never open and close it stay unfinished.
        finishedPlayers.add(uid);
        checkCompletion(game);
    }

    /**
     * Null and air slots count as empty; the loop returns false at the first real item.
     */
    private static boolean isInventoryEmpty(Inventory inv) {
        for (ItemStack item : inv.getContents()) {
            if (item != null && item.getType() != Material.AIR) return false;
        }
        return true;
    }

    private void handleClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!isOurTopInventory(player, event.getView().getTopInventory())) return;

        ClickType click = event.getClick();
        InventoryAction action = event.getAction();

        // Block hotbar-swap and offhand-swap exploits
        if (click == ClickType.NUMBER_KEY || click == ClickType.SWAP_OFFHAND) {
            // Number-key and offhand swaps can move an item from the player's hotbar or offhand
            // into a chest slot, so both are cancelled anywhere in the view while this chest is on
            // top.
            event.setCancelled(true);
            return;
        }

        // Block shift-click FROM player inventory into the dungeon chest
        // (prevents dumping garbage items into the loot chest)
        if (event.getClickedInventory() != null
                && event.getClickedInventory().equals(event.getView().getBottomInventory())
                && action == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            // Only shift-clicks from the player's own inventory are cancelled; shift-clicks inside
            // the chest still move loot out.
            event.setCancelled(true);
        }
    }

    private void handleDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!isOurTopInventory(player, event.getView().getTopInventory())) return;
        // Raw slots below the top inventory's size belong to the chest, e.g. 0 to 26 for a 27-slot
        // chest, so a drag touching any of them is cancelled whole.
        int topSize = event.getView().getTopInventory().getSize();
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Completion checker
    // ─────────────────────────────────────────────────────────────────────────

    private void checkCompletion(DungeonGame game) {
        // Active means online, alive and not spectating; anyone who left, died or spectates is not
        // required to finish.
        Set<UUID> active = game.getParticipants().stream()
                .filter(p -> p.isOnline()
                          && !p.isDead()
                          && p.getGameMode() != GameMode.SPECTATOR)
                .map(OfflinePlayer::getUniqueId)
                .collect(Collectors.toSet());

        // Example: finished {A} and active {A} after B quit completes the action; with no active
        // participant the set is empty and containsAll is true, so it also completes.
        if (finishedPlayers.containsAll(active)) {
            // Closing inventories and completing run on the next tick instead of inside the
            // current event handler.
            Bukkit.getScheduler().runTaskLater(SinceDungeonNBTChest.inst(), () -> {
                // Close the participants' open inventories
                game.getParticipants().forEach(p -> {
                    if (p.isOnline()) p.closeInventory();
                });
                forceComplete();
            }, 1L);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    //  Helpers
    // ─────────────────────────────────────────────────────────────────────────

    private boolean isOurTopInventory(Player player, Inventory topInv) {
        // Applies the same ownership test as handleClose, here to the top inventory of the
        // viewer's open view.
        if (perPlayer) {
            VirtualChestHolder h = personalHolders.get(player.getUniqueId());
            return h != null && h.getInventory().equals(topInv);
        } else {
            if (chestBlock == null || chestBlock.getType() != Material.CHEST) return false;
            return chestBlock.getState() instanceof Chest chest
                    && chest.getBlockInventory().equals(topInv);
        }
    }

    private static void fillInventory(Inventory inv, Map<Integer, ItemStack> items) {
        items.forEach((slot, item) -> {
            // Slots outside the inventory are skipped, so slot 40 is ignored in a 27-slot chest;
            // each placed item is a clone, so the loaded map's own stacks are never put into the
            // inventory.
            if (slot >= 0 && slot < inv.getSize()) {
                inv.setItem(slot, item.clone());
            }
        });
    }

    private static int computeInventorySize(Map<Integer, ItemStack> items) {
        // Example: a highest slot of 5 gives 1 row, raised to the 3-row minimum (27); slot 30
        // gives 30/9+1 = 4 rows (36); slot 60 gives 7 rows, capped at 6 (54), and fillInventory
        // then skips slots 54 and above.
        if (items == null || items.isEmpty()) return 27;
        int maxSlot = items.keySet().stream().mapToInt(Integer::intValue).max().orElse(26);
        return Math.max(3, Math.min(6, (maxSlot / 9) + 1)) * 9;
    }

    private static String pickRandom(List<String> pool) {
        return pool.get(RANDOM.nextInt(pool.size()));
    }

    private static Map<Integer, ItemStack> loadItems(String presetName) {
        // Callers treat a null or empty result as a missing preset and log it through warnEmpty.
        return SinceDungeonNBTChest.inst().getPresetManager().getItems(presetName);
    }

    private static void warnEmpty(String preset) {
        SinceDungeonNBTChest.inst().getLogger()
                .warning("[NBT_LOOT_CHEST] Preset '" + preset + "' is empty or does not exist.");
    }

    /** Scan every item in the player's entire inventory for the dungeon key tag. */
    private ItemStack findKey(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            // Items without meta are skipped; a missing tag gives null, which equalsIgnoreCase
            // treats as no match, and the first matching stack is returned.
            if (item == null || !item.hasItemMeta()) continue;
            String keyId = item.getItemMeta().getPersistentDataContainer()
                    .get(DUNGEON_KEY_NS, PersistentDataType.STRING);
            if (requiredKey.equalsIgnoreCase(keyId)) return item;
        }
        return null;
    }

    private void broadcastStartMessages(DungeonGame game) {
        // Sent only to participants online at start; anyone who comes online later does not get
        // them.
        if (startMessages.isEmpty()) return;
        game.getParticipants().forEach(p -> {
            if (p.isOnline()) {
                startMessages.forEach(msg -> p.sendMessage(MM.deserialize(msg)));
            }
        });
    }

    private static void send(Player player, String miniMsg) {
        player.sendMessage(MM.deserialize(miniMsg));
    }
}
