// Stand-in for Paper's org.bukkit.event.inventory.InventoryAction: what a click does to the clicked slot.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, MOVE_TO_OTHER_INVENTORY, HOTBAR_SWAP;

    public static InventoryAction of(ClickType click, boolean slotFilled) {
        if (!slotFilled) return NOTHING;
        return switch (click) {
            case LEFT -> PICKUP_ALL;
            case RIGHT -> PICKUP_HALF;
            case SHIFT_LEFT, SHIFT_RIGHT -> MOVE_TO_OTHER_INVENTORY;
            case NUMBER_KEY, SWAP_OFFHAND -> HOTBAR_SWAP;
        };
    }
}
