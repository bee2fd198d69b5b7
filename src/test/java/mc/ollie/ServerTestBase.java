// Starts the stand-in console server with the plugin from target/classes in a temporary folder.
package mc.ollie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import server.ConsoleServer;

abstract class ServerTestBase {
    /**
     * The uuid that the console server gives the player named Steve. Database rows are compared
     * against it.
     */
    static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";

    /**
     * JUnit gives each test a fresh empty folder. restart reuses it within a test, so the files
     * and data.db stay.
     */
    @TempDir
    File dir;
    /**
     * Collects everything the server prints. Autoflush makes the output readable right after each
     * line.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private ConsoleServer server;

    @BeforeEach
    void start() throws IOException {
        server = new ConsoleServer(dir, new PrintStream(out, true));
        // Loads the plugin from the compiled classes, so the main code must be built before the
        // tests run.
        server.load(new File("target/classes"));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * A new ConsoleServer starts with no online or seen players, while the folder and its files
     * stay.
     */
    void restart() throws IOException {
        stop();
        start();
    }

    /** Types the lines into the console and returns what the server printed. */
    String run(String... lines) {
        // The reset limits the returned text to what these lines printed.
        out.reset();
        for (String line : lines) server.handle(line);
        return out.toString();
    }

    Path data(String file) {
        // Relies on plugins holding exactly one entry, the plugin's data folder.
        return new File(dir, "plugins").listFiles()[0].toPath().resolve(file);
    }

    void edit(String file, String from, String to) throws IOException {
        // Replaces every occurrence. When the text is absent, the file is written back unchanged
        // and no error is raised.
        Files.writeString(data(file), Files.readString(data(file)).replace(from, to));
    }

    void execute(String sql) throws SQLException {
        // A separate SQLite connection to the file the plugin keeps open. Its writes show up in
        // the plugin's next query.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data("data.db"))) {
            db.createStatement().executeUpdate(sql);
        }
    }

    /** Each row of the query's result, its columns joined by commas. */
    List<String> rows(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data("data.db"));
             ResultSet rs = db.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
                rows.add(String.join(",", row));
            }
        }
        return rows;
    }

    /** The items in a snapshot's stored inventory. */
    String snapshotItems(int id) throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data("data.db"));
             ResultSet rs = db.createStatement().executeQuery("SELECT inventory FROM snapshots WHERE id = " + id);
             ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(rs.getBytes(1)))) {
            // Only the first row is read. Empty slots are null and dropped, so a single stack
            // prints as [ItemStack{DIAMOND x 5}].
            return Arrays.stream((ItemStack[]) in.readObject()).filter(Objects::nonNull).toList().toString();
        }
    }
}
