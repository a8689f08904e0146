package dev.lap.nbtchest.action;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * A custom {@link InventoryHolder} that keeps a player's virtual (per-player)
 * loot chest inventory together with the owning player's id.
 */
public class VirtualChestHolder implements InventoryHolder {

    /**
     * Id of the player this virtual chest belongs to.
     */
    private final UUID ownerUuid;
    /**
     * Null until setInventory is called; NBTLootChestAction sets it right after construction.
     */
    private Inventory inventory;

    public VirtualChestHolder(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    @NotNull
    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
}
