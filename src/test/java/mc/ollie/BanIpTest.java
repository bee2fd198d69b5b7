// The banip and reload commands and tab completion, typed at the console.
package mc.ollie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class BanIpTest extends ServerTestBase {

    /**
     * contains rather than equals, because the output holds other server lines as well. The full
     * output is the failure message.
     */
    private void assertShows(String expected, String... lines) {
        String shown = run(lines);
        assertTrue(shown.contains(expected), shown);
    }

    @Test
    void bannedAddressCannotJoin() {
        assertShows("Banned the address 203.0.113.7: spam", "banip 203.0.113.7 spam");
        assertShows("could not join", "join Bob 203.0.113.7");
    }

    @Test
    void onlinePlayerIsKickedAndTheAddressBanned() {
        run("join Steve 198.51.100.2");
        assertShows("Steve was kicked: griefing", "banip Steve griefing");
        assertShows("could not join", "join Steve 198.51.100.2");
    }

    @Test
    void recentQuitIsBannedByTheLastAddress() {
        run("join Alex 198.51.100.3", "quit Alex");
        // After the player has left, the lower-case "alex" is still resolved through the name
        // lookup that ignores case.
        assertShows("Banned Alex's address 198.51.100.3", "banip alex");
    }

    @Test
    void afterRestartTheNewestStoredAddressIsBanned() throws Exception {
        run("join Alex 198.51.100.3", "quit Alex", "join Alex 198.51.100.9", "quit Alex");
        restart();
        // The new server has seen no one, so the address comes from ip_history, newest last_seen
        // first: .9 over .3. The join at .3 then works, because only .9 was banned.
        assertShows("Banned Alex's address 198.51.100.9", "banip Alex");
        assertShows("Alex joined", "join Alex 198.51.100.3");
    }

    @Test
    void unknownTargetAndMissingArgumentAreAnswered() {
        assertShows("Nobody is not a known player, or has no known address.", "banip Nobody");
        assertShows("Usage: /banip <player|address> [reason...]", "banip");
    }

    @Test
    void reloadShowsEditedMessages() throws Exception {
        // The only folder under plugins is the plugin's data folder, and its lower-cased name is
        // taken as the reload command's label.
        String command = new File(dir, "plugins").listFiles()[0].getName().toLowerCase(Locale.ROOT);
        edit("messages.yml", "Usage: /banip", "Try: /banip");
        assertShows("Usage: /" + command + " reload", command + " now");
        assertShows("Reloaded the plugin's files.", command + " reload");
        // The reload reread messages.yml, so the edited usage text is shown.
        assertShows("Try: /banip", "banip");
    }

    @Test
    void tabOffersRecentQuitsForBanipOnlyPrefixMatchesFirst() {
        run("join Alex 198.51.100.3", "join Sam 198.51.100.4", "quit Alex");
        // banip completes Alex, who has quit, before Sam, who is online. tell offers only the
        // online Sam.
        assertEquals("Completions: [Alex, Sam]", run("tab banip a").trim());
        assertEquals("Completions: [Sam]", run("tab tell a").trim());
    }
}
