/*
 * The plugin's SQLite database in the data folder: players' addresses, names, sessions and trust,
 * inventory snapshots, deaths, and restores queued for offline players. Every method is
 * synchronized on the one connection, so the async tasks and the main thread can call at once.
 * A failed statement is logged and reads as empty.
 */
package mc.ollie;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The public methods lock this instance, so only one statement runs at a time over the single
 * connection. The tables are created in the constructor.
 */
public class DatabaseManager {

    public static class IpHistoryEntry {
        public final String ip;

        IpHistoryEntry(String ip) {
            this.ip = ip;
        }
    }

    /**
     * A queued restore. getPendingRestores hands these out in id order, and removePendingRestore
     * deletes each one by its id once it has been applied.
     */
    public static class PendingRestore {
        public final int id;
        public final int snapshotId;
        public final String type;       // INVENTORY or ENDERCHEST
        public final String restoredBy;

        PendingRestore(int id, int snapshotId, String type, String restoredBy) {
            this.id = id;
            this.snapshotId = snapshotId;
            this.type = type;
            this.restoredBy = restoredBy;
        }
    }

    /**
     * These are the raw serialized arrays as stored. Either is null when its column is NULL, and
     * SnapshotManager's deserialize then fails, logs a warning and leaves that container
     * unchanged.
     */
    public static class SnapshotInfo {
        public final byte[] inventory;
        public final byte[] enderchest;

        SnapshotInfo(byte[] inventory, byte[] enderchest) {
            this.inventory = inventory;
            this.enderchest = enderchest;
        }
    }

    /**
     * Each statement runs on every start with IF NOT EXISTS, so existing tables and rows are kept,
     * and a changed column list does not alter a table that already exists. The composite keys
     * (uuid, ip) and (uuid, name), and the uuid key of trust, are the ON CONFLICT targets of the
     * upserts below. All times are epoch milliseconds, and a NULL sessions.ended marks an open
     * session.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE IF NOT EXISTS ip_history (uuid TEXT NOT NULL, ip TEXT NOT NULL,"
                + " first_seen INTEGER NOT NULL, last_seen INTEGER NOT NULL, PRIMARY KEY (uuid, ip))",
        "CREATE TABLE IF NOT EXISTS names (uuid TEXT NOT NULL, name TEXT NOT NULL,"
                + " last_seen INTEGER NOT NULL, PRIMARY KEY (uuid, name))",
        "CREATE TABLE IF NOT EXISTS sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL,"
                + " ip TEXT, started INTEGER NOT NULL, ended INTEGER)",
        "CREATE TABLE IF NOT EXISTS trust (uuid TEXT PRIMARY KEY, level INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS snapshots (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL,"
                + " type TEXT NOT NULL, cause TEXT, created INTEGER NOT NULL, inventory BLOB, enderchest BLOB)",
        "CREATE TABLE IF NOT EXISTS deaths (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL,"
                + " cause TEXT, world TEXT, x REAL, y REAL, z REAL, snapshot_id INTEGER, time INTEGER NOT NULL)",
        "CREATE TABLE IF NOT EXISTS pending_restores (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " uuid TEXT NOT NULL, snapshot_id INTEGER NOT NULL, type TEXT NOT NULL, restored_by TEXT)"
    };

    /**
     * Maps the current result row to one value. query calls it once per row.
     */
    private interface Row<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private final App plugin;
    /**
     * One connection is shared by every method. After close, each call fails, logs a warning and
     * reads as empty.
     */
    private final Connection connection;

    public DatabaseManager(App plugin) {
        this.plugin = plugin;
        try {
            connection = DriverManager.getConnection(
                    "jdbc:sqlite:" + new File(plugin.getDataFolder(), "data.db").getPath());
            try (Statement statement = connection.createStatement()) {
                // The statements run in order, and any failure becomes an IllegalStateException
                // for App.onEnable.
                for (String sql : SCHEMA) statement.executeUpdate(sql);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Could not open the database", e);
        }
    }

    public synchronized void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not close the database: " + e.getMessage());
        }
    }

    public synchronized void trackIp(String uuid, String ip) {
        long now = System.currentTimeMillis();
        // An upsert. A new (uuid, ip) pair stores now as both first_seen and last_seen. A repeat
        // only moves last_seen, through excluded, the row that was offered, so first_seen keeps
        // the first visit.
        update("INSERT INTO ip_history (uuid, ip, first_seen, last_seen) VALUES (?, ?, ?, ?)"
                + " ON CONFLICT (uuid, ip) DO UPDATE SET last_seen = excluded.last_seen", uuid, ip, now, now);
    }

    public synchronized void trackName(String uuid, String name) {
        // The same upsert applied to names. A player who changes name gets a second row, so one
        // uuid can have several names.
        update("INSERT INTO names (uuid, name, last_seen) VALUES (?, ?, ?)"
                + " ON CONFLICT (uuid, name) DO UPDATE SET last_seen = excluded.last_seen",
                uuid, name, System.currentTimeMillis());
    }

    /** The UUID last seen with this name, ignoring case, or null. */
    public synchronized String findUuidByName(String name) {
        // COLLATE NOCASE lets "alex" find "Alex". When several uuids have used the name, the one
        // seen most recently wins.
        List<String> found = query("SELECT uuid FROM names WHERE name = ? COLLATE NOCASE"
                + " ORDER BY last_seen DESC LIMIT 1", rs -> rs.getString(1), name);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The player's addresses, the latest seen first. */
    public synchronized List<IpHistoryEntry> getIpHistory(String uuid) {
        // Two visits, from .3 and then from .9, return [.9, .3]. An unknown player or a failed
        // query gives an empty list.
        return query("SELECT ip FROM ip_history WHERE uuid = ? ORDER BY last_seen DESC",
                rs -> new IpHistoryEntry(rs.getString(1)), uuid);
    }

    public synchronized void startPlayerSession(String uuid, String ip) {
        // Each call adds a row, and ended stays NULL until endPlayerSession.
        update("INSERT INTO sessions (uuid, ip, started) VALUES (?, ?, ?)", uuid, ip, System.currentTimeMillis());
    }

    public synchronized void endPlayerSession(String uuid) {
        // Closes every open session of the player with the same time, including any that were left
        // open earlier.
        update("UPDATE sessions SET ended = ? WHERE uuid = ? AND ended IS NULL", System.currentTimeMillis(), uuid);
    }

    /** Milliseconds played over all sessions, an open one counting until now. */
    public synchronized long getPlaytime(String uuid) {
        // The first parameter is now, and it stands in for the end of any open session. A session
        // from 0 to 3600000 plus one started 1000 ms ago sums to 3601000. The outer COALESCE turns
        // the NULL sum of no rows into 0.
        List<Long> total = query("SELECT COALESCE(SUM(COALESCE(ended, ?) - started), 0) FROM sessions WHERE uuid = ?",
                rs -> rs.getLong(1), System.currentTimeMillis(), uuid);
        // An aggregate always yields one row, so the list is empty only when the query failed.
        return total.isEmpty() ? 0 : total.get(0);
    }

    /** The player's trust level, or null when there is no record. */
    public synchronized Integer getTrustLevel(String uuid) {
        List<Integer> level = query("SELECT level FROM trust WHERE uuid = ?", rs -> rs.getInt(1), uuid);
        // Null, rather than 0, means there is no record, which is how TrustManager.initPlayer
        // tells a new player from one at level 0.
        return level.isEmpty() ? null : level.get(0);
    }

    public synchronized void setTrustLevel(String uuid, int level) {
        update("INSERT INTO trust (uuid, level) VALUES (?, ?) ON CONFLICT (uuid) DO UPDATE SET level = excluded.level",
                uuid, level);
    }

    /** Stores a snapshot and returns its id, or -1 when it could not be stored. */
    public synchronized int saveSnapshot(String uuid, String type, String cause, byte[] inventory, byte[] enderchest) {
        // The byte arrays are bound through setObject. A failed insert returns -1 before any id is
        // read.
        if (!update("INSERT INTO snapshots (uuid, type, cause, created, inventory, enderchest) VALUES (?, ?, ?, ?, ?, ?)",
                uuid, type, cause, System.currentTimeMillis(), inventory, enderchest)) return -1;
        // last_insert_rowid belongs to the connection. This method holds the lock from the insert
        // until this read, so no other insert made through this manager can come in between.
        return query("SELECT last_insert_rowid()", rs -> rs.getInt(1)).get(0);
    }

    public synchronized SnapshotInfo getSnapshot(int id) {
        List<SnapshotInfo> found = query("SELECT inventory, enderchest FROM snapshots WHERE id = ?",
                rs -> new SnapshotInfo(rs.getBytes(1), rs.getBytes(2)), id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Deletes all but the player's newest snapshots. */
    public synchronized void deleteOldSnapshots(String uuid, int keep) {
        // Keeps the `keep` highest ids of that player. AUTOINCREMENT makes the highest ids the
        // newest. With keep 2 and ids 1, 2 and 3, only 1 is deleted. keep 0 deletes them all, and
        // SQLite treats a negative LIMIT as no limit, which keeps them all.
        update("DELETE FROM snapshots WHERE uuid = ? AND id NOT IN"
                + " (SELECT id FROM snapshots WHERE uuid = ? ORDER BY id DESC LIMIT ?)", uuid, uuid, keep);
    }

    public synchronized void recordDeath(String uuid, String cause, String world, double x, double y, double z,
                                         int snapshotId) {
        update("INSERT INTO deaths (uuid, cause, world, x, y, z, snapshot_id, time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                uuid, cause, world, x, y, z, snapshotId, System.currentTimeMillis());
    }

    public synchronized List<PendingRestore> getPendingRestores(String uuid) {
        // ORDER BY id returns the restores in the order they were queued.
        return query("SELECT id, snapshot_id, type, restored_by FROM pending_restores WHERE uuid = ? ORDER BY id",
                rs -> new PendingRestore(rs.getInt(1), rs.getInt(2), rs.getString(3), rs.getString(4)), uuid);
    }

    public synchronized void removePendingRestore(int id) {
        update("DELETE FROM pending_restores WHERE id = ?", id);
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        // JDBC parameters are 1-based, so params[0] fills the first ?. The number of params must
        // match the placeholders, and setObject picks the SQL type from each Java value.
        for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
        // The caller closes the statement. update and query do so with try-with-resources.
        return statement;
    }

    private boolean update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            // The row count is ignored, so an update that matches nothing, such as removing an
            // unknown id, still returns true.
            statement.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().warning("Database update failed: " + e.getMessage());
            // Only saveSnapshot acts on false. The other callers ignore it.
            return false;
        }
    }

    /**
     * Rows read before an error stay in the result, and an error before any row gives an empty
     * list, so callers cannot tell a failure from missing data.
     */
    private <T> List<T> query(String sql, Row<T> row, Object... params) {
        List<T> result = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) result.add(row.read(rs));
        } catch (SQLException e) {
            plugin.getLogger().warning("Database query failed: " + e.getMessage());
        }
        return result;
    }
}
