// Stand-in for Paper's org.bukkit.entity.Player: an online player of the stand-in server, with a 36-slot inventory and one open view.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class Player implements HumanEntity, OfflinePlayer {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Inventory inventory;
    private boolean op;
    private boolean dead;
    private InventoryView openView;

    public Player(Server server, String name, boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = new Inventory(null, 36, Component.text("Inventory"));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    public boolean isDead() {
        return dead;
    }

    /** The player dies and stays dead: the death event fires, then the open inventory closes, as in the game. */
    public void die() {
        dead = true;
        server.print(name + " died");
        server.callEvent(new PlayerDeathEvent());
        closeInventory();
    }

    public GameMode getGameMode() {
        return GameMode.SURVIVAL;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op || server.isDefaultPermission(permission);
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[" + name + "] " + Server.plain(message));
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + Server.plain(message));
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Location getLocation() {
        return new Location(server.getWorld(), 0, 64, 0);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /** The open view, or null when only the player's own inventory is shown. */
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** As in the game, an inventory that is open already is closed first. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(this, top, inventory);
        server.print(name + " opens \"" + Server.plain(top.getTitle()) + "\" (" + top.getSize() + " slots)");
        return openView;
    }

    public void closeInventory() {
        InventoryView closing = openView;
        if (closing == null) return;
        openView = null;
        server.callEvent(new InventoryCloseEvent(closing));
    }
}
