package net.belteza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class ChatAndServerCommandsTest extends HostFixture {
    @Test void lockdownRefusesLoginsUntilToggledOffAndSurvivesReload() throws Exception {
        assertHas(run("lockdown Testing", "belteza reload", "join Alice 127.0.0.5"), "[console] Lockdown is on: Testing", "[Alice refused] The server is in lockdown: Testing");
        var out = run("lockdown", "join Alice 127.0.0.5");
        assertHas(out, "[console] Lockdown is off.");
        assertFalse(out.contains("refused"), out);
    }

    @Test void mutechatBlocksChatAndClearchatSendsEmptyLines() throws Exception {
        assertHas(run("join Alice 127.0.0.5", "mutechat", "chat Alice hi"), "[Alice] Chat was muted by CONSOLE.", "[Alice] Chat is muted right now.");
        assertHas(run("mutechat", "chat Alice hi"), "[console] Chat was unmuted by CONSOLE.", "[console] <Alice> hi");
        var out = run("clearchat");
        assertEquals(100, out.split("\\[Alice] \n", -1).length - 1);
        assertHas(out, "[Alice] Chat was cleared by CONSOLE.");
    }

    @Test void togglechatHidesChatFromThatPlayerOnly() throws Exception {
        var out = run("join Alice 127.0.0.5", "join Bob 127.0.0.6 belteza.togglechat", "as Bob togglechat", "chat Alice hi", "togglechat");
        assertHas(out, "[Bob] Chat is now hidden for you.", "[console] <Alice> hi", "[console] Only players can toggle their chat.");
        assertFalse(out.contains("[Bob] <Alice> hi"), out);
    }

    @Test void reloadPicksUpEditedMessages() throws Exception {
        assertHas(run("belteza"), "[console] BelteZa version 1.2.0");
        var messages = folder.resolve("messages.yml");
        Files.writeString(messages, Files.readString(messages).replace("&7version $version", "runs $version"));
        assertHas(run("belteza reload", "belteza"), "[console] BelteZa runs 1.2.0");
    }

    @Test void completesOnlineNamesForTargetsAndReloadForBelteza() throws Exception {
        assertHas(run("join Alice 127.0.0.5", "join Albert 127.0.0.6", "join Bob 127.0.0.7", "tab ban al", "tab belteza r"), "[console] Alice Albert\n", "[console] reload\n");
        assertEquals("[console] \n", run("tab mutechat a"));
    }
}
