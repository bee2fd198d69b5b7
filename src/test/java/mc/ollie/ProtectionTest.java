// The plugin's jobs on join, quit, death and world change, and its YAML files, as a server owner sees them.
package mc.ollie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProtectionTest extends ServerTestBase {

    @Test
    void firstStartWritesTheBundledFiles() {
        // The first start in an empty folder writes all five bundled files.
        for (String file : List.of("config.yml", "messages.yml", "punishments.yml", "protection.yml", "health.yml"))
            assertTrue(Files.exists(data(file)), file);
    }

    @Test
    void restartMergesDeletedKeysBackKeepingTheUsersEdits() throws Exception {
        // A config edited by hand: a changed value with a comment, an unknown key, a custom
        // warn-punishments entry and a key of the user's own.
        Files.writeString(data("config.yml"), String.join("\n",
                "enabled-modules:",
                "  trust: false   # mine",
                "  extra: 1",
                "warn-punishments:",
                "  5: \"ban %player%\"",
                "own-key: hello", ""));
        restart();
        String config = Files.readString(data("config.yml"));
        // The merge adds missing default keys, including nested ones such as max-radius, and
        // leaves every line the user wrote unchanged.
        for (String kept : List.of("  trust: false   # mine", "  extra: 1", "  5: \"ban %player%\"", "own-key: hello",
                "  snapshots: true", "      max-radius: 5000"))
            assertTrue(config.contains(kept), kept + " in\n" + config);
        // The user's own warn-punishments map is not refilled with the bundled entries, so no key
        // 3 appears.
        assertFalse(config.contains("3: "), config);
        run("join Steve 203.0.113.5");
        // The kept "trust: false" still switches the trust module off, so a join stores no trust
        // row.
        assertEquals(List.of(), rows("SELECT * FROM trust"));
    }

    @Test
    void mergeLeavesABrokenFileAloneAndKeepsMultiLineValues() throws Exception {
        // " alts" is indented by one space, which makes the YAML invalid, so the merge must leave
        // the file exactly as written.
        String broken = "enabled-modules:\n  trust: false\n alts: true\n";
        Files.writeString(data("config.yml"), broken);
        edit("messages.yml", "reload-done", "# reload-done");
        // Commenting out reload-done removes that key, and the ban text becomes a literal block
        // across two lines.
        edit("messages.yml", "\"Your address is banned from this server.\"", "|\n  Banned.\n  Appeal on the forum.");
        restart();
        assertEquals(broken, Files.readString(data("config.yml")));
        // The block keeps its line break after the restart and reaches the banip output.
        assertTrue(run("banip 203.0.113.9").contains("Banned.\nAppeal on the forum."));
    }

    @Test
    void joinRecordsAddressNameSessionTrustAndSnapshot() throws Exception {
        // One join writes a row to each table: an open session (ended is null), trust level 0 and
        // a JOIN snapshot.
        run("join Steve 203.0.113.5");
        assertEquals(List.of(STEVE + ",203.0.113.5"), rows("SELECT uuid, ip FROM ip_history"));
        assertEquals(List.of(STEVE + ",Steve"), rows("SELECT uuid, name FROM names"));
        assertEquals(List.of("203.0.113.5,null"), rows("SELECT ip, ended FROM sessions"));
        assertEquals(List.of("0"), rows("SELECT level FROM trust"));
        assertEquals(List.of("JOIN"), rows("SELECT type FROM snapshots"));
    }

    @Test
    void quitSnapshotsTheItemsAndEndsTheSession() throws Exception {
        run("join Steve 203.0.113.5", "give Steve diamond 5", "quit Steve");
        // The JOIN snapshot takes id 1, so QUIT is id 2. It is taken after the give, so it holds
        // the five diamonds, and snapshotItems drops the empty slots.
        assertEquals(List.of("2,QUIT"), rows("SELECT id, type FROM snapshots WHERE id > 1"));
        assertEquals("[ItemStack{DIAMOND x 5}]", snapshotItems(2));
        assertEquals(List.of("1"), rows("SELECT count(*) FROM sessions WHERE ended IS NOT NULL"));
    }

    @Test
    void deathIsRecordedWithItsSnapshot() throws Exception {
        run("join Steve 203.0.113.5", "give Steve bread", "kill Steve fell", "world Steve nether");
        // The death's snapshot_id points at the DEATH snapshot, id 2, which carries the death
        // cause. The later world change adds id 3, which has no cause.
        assertEquals(List.of(STEVE + ",fell,world,2"), rows("SELECT uuid, cause, world, snapshot_id FROM deaths"));
        assertEquals(List.of("2,DEATH,fell", "3,WORLD_CHANGE,null"), rows("SELECT id, type, cause FROM snapshots WHERE id > 1"));
        assertEquals("[ItemStack{BREAD x 1}]", snapshotItems(2));
    }

    @Test
    void pendingRestoreIsAppliedOnceOnTheNextJoin() throws Exception {
        // The world-change snapshot, id 2, is taken before the clear, so it still holds the
        // diamonds. The test then queues it for an offline Steve straight in the table.
        run("join Steve 203.0.113.5", "give Steve diamond 5", "world Steve nether", "clear Steve", "quit Steve");
        execute("INSERT INTO pending_restores (uuid, snapshot_id, type, restored_by)"
                + " VALUES ('" + STEVE + "', 2, 'INVENTORY', 'Mod')");
        String shown = run("join Steve 203.0.113.5", "inv Steve");
        assertTrue(shown.contains("[to Steve] ") && shown.contains("Mod restored your items"), shown);
        assertTrue(shown.contains("inventory: [ItemStack{DIAMOND x 5}]"), shown);
        // The applied row is removed, so the restore does not run again on a later join.
        assertEquals(List.of(), rows("SELECT * FROM pending_restores"));
    }

    @Test
    void switchesInTheFilesStopTheirWork() throws Exception {
        edit("config.yml", "trust: true", "trust: false");
        edit("protection.yml", "join: true", "join: false");
        restart();
        run("join Steve 203.0.113.5", "quit Steve");
        assertEquals(List.of(), rows("SELECT * FROM trust"));
        // With the trust module and join snapshots off, only the quit leaves a snapshot.
        assertEquals(List.of("QUIT"), rows("SELECT type FROM snapshots"));
        edit("config.yml", "snapshots: true", "snapshots: false");
        restart();
        run("join Steve 203.0.113.5", "kill Steve", "world Steve nether", "quit Steve");
        // The one QUIT row is from the earlier run. With snapshots off, no snapshot and no death
        // is stored at all, not even on quit.
        assertEquals(List.of("QUIT"), rows("SELECT type FROM snapshots"));
        assertEquals(List.of(), rows("SELECT * FROM deaths"));
    }

    @Test
    void trustRisesOncePlaytimeReachesTheSetting() throws Exception {
        run("join Steve 203.0.113.5", "quit Steve");
        // A finished session of 3,600,000 ms, 60 minutes, added to the first short one, reaches
        // the default threshold. The next join raises level 0 to 1.
        execute("INSERT INTO sessions (uuid, started, ended) VALUES ('" + STEVE + "', 0, 3600000)");
        run("join Steve 203.0.113.5");
        assertEquals(List.of("1"), rows("SELECT level FROM trust"));
    }

    @Test
    void onlyTheNewestSnapshotsAreKept() throws Exception {
        edit("protection.yml", "keep-per-player: 20", "keep-per-player: 2");
        restart();
        run("join Steve 203.0.113.5", "quit Steve", "join Steve 203.0.113.5");
        // Join, quit and join make ids 1, 2 and 3. With keep-per-player at 2, pruning deletes id
        // 1.
        assertEquals(List.of("QUIT", "JOIN"), rows("SELECT type FROM snapshots ORDER BY id"));
    }
}
