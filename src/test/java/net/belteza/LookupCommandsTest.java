/*
 * Checks the plug-in's look-up commands by feeding host input lines and matching what the console
 * and players are sent. It covers punishment history per player and per issuer, ban and mute
 * checks that also count an IP ban on the player's address, warning counts and paged active lists,
 * accounts grouped by shared address, and a GeoIP look-up answered by a local HTTP server.
 */
package net.belteza;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import standin.HttpStandin;

class LookupCommandsTest extends HostFixture {
    @Test void historyAndStaffhistoryListPunishments() throws Exception {
        // Alice gets ban #1 from Mod and warning #2 from the console; the unban must leave #1 in
        // her history marked inactive, while 'history Alice x', with a non-numeric third word,
        // must print the usage line instead of a page.
        var out = run("ban Alice griefing --sender=Mod", "unban Alice", "warn Alice rude", "history Alice 1", "staffhistory Mod", "history Bob", "history Alice x");
        assertHas(out, "[console] Punishments of Alice:\n[console] #2 warn Alice by CONSOLE: rude (active, forever", "[console] #1 ban Alice by Mod: griefing (inactive",
            "[console] Bob has no punishments.", "[console] Usage: /history");
        // Guards against the unban being ignored: the ban row must not still read as active.
        assertFalse(out.contains("#1 ban Alice by Mod: griefing (active"), out);
    }

    @Test void checksCountAnIpBanOnThePlayersAddress() throws Exception {
        // Alice's address is recorded when she joins, and she quits before the IP ban, so
        // 'checkban Alice' must find a ban that names only her former address; Bob never joined,
        // so nothing can match him.
        var out = run("join Alice 127.0.0.5", "tempmute Alice 1h flooding", "quit Alice", "ipban 127.0.0.5 proxies", "checkban Alice", "checkmute Alice", "checkban Bob", "checkmute Bob");
        assertHas(out, "[console] Alice is banned by CONSOLE: proxies (ends: forever)", "[console] Alice is muted by CONSOLE: flooding (ends: 1 hour)", "[console] Bob is not banned.", "[console] Bob is not muted.");
    }

    @Test void warningsCheckwarnAndTheActiveLists() throws Exception {
        // Alice holds only belteza.warnings, which is enough to list her own warnings with 'as
        // Alice'; the console's bare 'warnings' names nobody and must print the usage. Ids run
        // across all types, so the warn, ban and mute become #1, #2 and #3.
        var out = run("join Alice 127.0.0.5 belteza.warnings", "warn Alice rude", "ban Bob", "mute Carl", "as Alice warnings", "warnings", "checkwarn Alice",
            "banlist", "mutelist 1", "warnlist 2", "banlist two");
        // 'warnlist 2' asks for a page past the single warning, and 'banlist two' has a
        // non-numeric page.
        assertHas(out, "[Alice] Active warnings of Alice:\n[Alice] #1 warn Alice", "[console] Usage: /warnings", "[console] Alice has 1 active warnings.",
            "[console] Active bans, page 1:\n[console] #2 ban Bob", "[console] Active mutes, page 1:\n[console] #3 mute Carl", "[console] No active warnings on page 2.", "[console] Usage: /banlist");
    }

    @Test void addressLookUps() throws Exception {
        run("join Alice 127.0.0.5", "join Bob 127.0.0.5", "join Carl 127.0.0.6", "ban Bob", "quit Alice");
        // 'lastuuid alice' is typed in lower case and must still find Alice.
        var out = run("iphistory Alice", "lastuuid alice", "lastuuid Nobody", "dupeip Alice", "dupeip Carl", "ipreport Alice");
        // The expected uuid is built exactly as Host.join derives one from the player's name.
        assertHas(out, "[console] 127.0.0.5 as Alice, last seen", "[console] alice was last seen as " + UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)),
            "[console] No uuid is known for Nobody.", "[console] Other accounts on 127.0.0.5: Bob", "[console] No other accounts are known on the address of Carl.",
            "[console] Accounts seen on 127.0.0.5:", "[console] Alice - clear", "[console] Bob - banned");
    }

    @Test void geoipAsksTheConfiguredService() throws Exception {
        // Without a geoip.url setting the command must refuse before any request is made.
        assertHas(run("geoip 127.0.0.5"), "[console] GeoIP look-ups are not set up");
        var server = HttpStandin.start(0);
        try {
            // The url points at the port the local server reports for itself.
            plugin.getConfig().set("geoip.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/geoip/$ip");
            run("join Alice 127.0.0.5", "geoip Alice", "geoip 127.0.9.9");
            assertHas(await("127.0.9.9 failed"), "[console] Alice (127.0.0.5) connects from Netherlands", "[console] The GeoIP look-up for 127.0.9.9 failed.");
        } finally { server.stop(0); }
    }
}
