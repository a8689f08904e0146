package dev.lap.nbtchest.parallel;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

/**
 * Marks an inventory as one of the parallel-preset editor menus and carries
 * the menu type and page that {@link ParallelEditorListener} routes clicks by.
 */
public class ParallelEditorHolder implements InventoryHolder {

    /**
     * One of the menu types that {@link ParallelEditorGUI} creates, such as "PRESET_LIST".
     */
    private final String menuType;
    private final int page;
    /**
     * Set after construction because createInventory needs the holder before the inventory
     * exists.
     */
    private Inventory inventory;

    public ParallelEditorHolder(String menuType, int page) {
        this.menuType = menuType;
        this.page = page;
    }

    public String getMenuType() {
        return menuType;
    }

    public int getPage() {
        return page;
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
