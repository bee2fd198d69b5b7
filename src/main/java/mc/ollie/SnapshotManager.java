/*
 * Takes snapshots of a player's inventory and ender chest into the database, prunes each player's
 * old ones, and puts a snapshot's contents back. Runs on the main thread, as it reads the player.
 */
package mc.ollie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class SnapshotManager {

    private final App plugin;

    public SnapshotManager(App plugin) {
        this.plugin = plugin;
    }

    /** Returns the new snapshot's id, or -1 when it could not be stored. */
    public int createSnapshot(Player player, String type, String cause) {
        try {
            return plugin.getDatabaseManager().saveSnapshot(player.getUniqueId().toString(), type, cause,
                    serialize(player.getInventory().getContents()), serialize(player.getEnderChest().getContents()));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not take a snapshot of " + player.getName() + ": " + e.getMessage());
            return -1;
        }
    }

    /** Keeps the player's newest snapshots, as many as protection.yml says. */
    public void cleanupSnapshots(String uuid) {
        int keep = plugin.getFileManager().getProtection().getInt("snapshots.keep-per-player", 20);
        plugin.getDatabaseManager().deleteOldSnapshots(uuid, keep);
    }

    public void restoreInventory(Player player, DatabaseManager.SnapshotInfo snapshot) {
        ItemStack[] items = deserialize(snapshot.inventory);
        if (items != null) player.getInventory().setContents(items);
    }

    public void restoreEnderchest(Player player, DatabaseManager.SnapshotInfo snapshot) {
        ItemStack[] items = deserialize(snapshot.enderchest);
        if (items != null) player.getEnderChest().setContents(items);
    }

    private byte[] serialize(ItemStack[] items) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(items);
        }
        return bytes.toByteArray();
    }

    /** Null, with a warning, when the stored contents can't be read. */
    private ItemStack[] deserialize(byte[] data) {
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(data))) {
            return (ItemStack[]) in.readObject();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            plugin.getLogger().warning("Could not read a snapshot: " + e);
            return null;
        }
    }
}
