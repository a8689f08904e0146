// Stand-in for Paper's org.bukkit.inventory.ItemStack: material, amount and meta, written to and read from bytes whole.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemStack implements Cloneable {

    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /** A stack whose amount has run out is air, as in the game. */
    public Material getType() {
        return amount > 0 ? type : Material.AIR;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return getType().isItem() && meta != null && !meta.isEmpty();
    }

    /** A copy: changes count once given back with setItemMeta. Air has none. */
    public ItemMeta getItemMeta() {
        if (!getType().isItem()) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    /**
     * Always returns true and keeps a copy, even on air; Paper returns false when a meta cannot be
     * applied.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    /**
     * The bytes follow this stub's own layout (type name, amount, MiniMessage name and lore, tags
     * read as strings), not Paper's compressed NBT, so neither reads the other's bytes.
     */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            ItemMeta m = getItemMeta();
            out.writeBoolean(m != null && m.displayName() != null);
            if (m != null && m.displayName() != null) out.writeUTF(MM.serialize(m.displayName()));
            List<Component> lore = m == null ? null : m.lore();
            out.writeInt(lore == null ? -1 : lore.size());
            if (lore != null) for (Component line : lore) out.writeUTF(MM.serialize(line));
            PersistentDataContainer data = m == null ? new PersistentDataContainer() : m.getPersistentDataContainer();
            out.writeInt(data.getKeys().size());
            for (NamespacedKey key : data.getKeys()) {
                out.writeUTF(key.toString());
                out.writeUTF(data.get(key, PersistentDataType.STRING));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            ItemMeta m = item.getItemMeta();
            if (m == null) return item;
            if (in.readBoolean()) m.displayName(MM.deserialize(in.readUTF()));
            int loreLines = in.readInt();
            if (loreLines >= 0) {
                List<Component> lore = new ArrayList<>();
                for (int i = 0; i < loreLines; i++) lore.add(MM.deserialize(in.readUTF()));
                m.lore(lore);
            }
            int tags = in.readInt();
            for (int i = 0; i < tags; i++) {
                m.getPersistentDataContainer().set(NamespacedKey.fromString(in.readUTF()),
                        PersistentDataType.STRING, in.readUTF());
            }
            item.setItemMeta(m);
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not an item: " + e.getMessage(), e);
        }
    }
}
