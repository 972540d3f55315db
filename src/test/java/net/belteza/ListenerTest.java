package net.belteza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.HttpStandin;

class ListenerTest extends HostFixture {
    @Test void bannedPlayersAndBannedAddressesAreRefusedAtLogin() throws Exception {
        plugin.store().create("BAN", null, "Alice", null, "CONSOLE", "Cheating", null, false, false, "*", "local", null, 0);
        plugin.store().create("BAN", null, "127.0.0.7", "127.0.0.7", "CONSOLE", "Alts", null, true, false, "*", "local", null, 0);
        var out = run("join Alice 127.0.0.5", "join Bob 127.0.0.7", "join Carl 127.0.0.8");
        assertTrue(out.contains("[Alice refused] You are banned from this server.\nReason: Cheating"), out);
        assertTrue(out.contains("[Bob refused] You are banned from this server.\nReason: Alts"), out);
        assertFalse(out.contains("Carl refused"), out);
    }

    @Test void lockdownRefusesEveryLogin() throws Exception {
        plugin.getConfig().set("lockdown.enabled", true);
        assertTrue(run("join Alice 127.0.0.5").contains("[Alice refused] The server is in lockdown: Network maintenance"));
    }

    @Test void joinRecordsTheAddress() throws Exception {
        run("join Alice 127.0.0.5");
        assertEquals("127.0.0.5", plugin.store().knownAddress(host.getPlayerExact("Alice").getUniqueId().toString()));
    }

    @Test void globalChatMuteBlocksChatUnlessBypassed() throws Exception {
        plugin.getConfig().set("chat.global_muted", true);
        var out = run("join Alice 127.0.0.5", "join Bob 127.0.0.6 belteza.mutechat.bypass", "chat Alice hi", "chat Bob hey");
        assertTrue(out.contains("[Alice] Chat is muted right now."), out);
        assertFalse(out.contains("<Alice> hi"), out);
        assertTrue(out.contains("[Alice] <Bob> hey"), out);
    }

    @Test void mutedPlayersCannotChatOrRunBlacklistedCommandsOnAnyAccountOfAMutedAddress() throws Exception {
        plugin.store().create("MUTE", null, "Alice", null, "CONSOLE", "Spam", null, false, false, "*", "local", null, 0);
        plugin.store().create("MUTE", null, "127.0.0.6", "127.0.0.6", "CONSOLE", "Spam", null, true, false, "*", "local", null, 0);
        var out = run("join Alice 127.0.0.5", "join Bob 127.0.0.6", "join Carl 127.0.0.7", "chat Alice hi", "as Alice msg Carl hi", "as Alice minecraft:tell Carl hi", "chat Bob hey", "chat Carl ok");
        assertEquals(3, out.split("\\[Alice] You are muted: Spam", -1).length - 1, out);
        assertTrue(out.contains("[Bob] You are muted: Spam"), out);
        assertFalse(out.contains("<Alice> hi") || out.contains("<Bob> hey"), out);
        assertTrue(out.contains("[Alice] <Carl> ok"), out);
    }

    @Test void playersWhoToggledChatNoLongerReceiveIt() throws Exception {
        run("join Alice 127.0.0.5", "join Bob 127.0.0.6");
        plugin.moderationListener().toggleChat(host.getPlayerExact("Bob").getUniqueId());
        var out = run("chat Alice hello");
        assertFalse(out.contains("[Bob] <Alice> hello"), out);
        assertTrue(out.contains("[console] <Alice> hello"), out);
    }

    @Test void webhookReachesTheHttpStandIn() throws Exception {
        var server = HttpStandin.start(0);
        try {
            java.nio.file.Files.writeString(folder.resolve("webhooks.yml"), "ban: http://127.0.0.1:" + server.getAddress().getPort() + "/hook\n");
            plugin.reloadResources();
            HttpStandin.RECEIVED.clear();
            plugin.webhooks().send("ban", Map.of("player", "Alice", "executor", "CONSOLE", "reason", "Cheating \"x\""));
            for (var i = 0; i < 50 && HttpStandin.RECEIVED.isEmpty(); i++) Thread.sleep(100);
            assertEquals("{\"content\":\"Alice was banned by CONSOLE ($duration): Cheating \\\"x\\\"\"}", HttpStandin.RECEIVED.get(0));
        } finally { server.stop(0); }
    }
}
