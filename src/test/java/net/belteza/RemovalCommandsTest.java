/*
 * Checks the commands that end or erase punishments: unban and unmute restore access, unwarn ends
 * only the newest warning, a delete flag removes the row outright, and the bulk staffrollback and
 * prunehistory act only when rerun with --confirm.
 */
package net.belteza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RemovalCommandsTest extends HostFixture {
    @Test void unbanLetsThePlayerBackIn() throws Exception {
        // The rejoin between the two unbans must not be refused, and the second unban must find
        // nothing active.
        var out = run("ban Alice", "unban Alice sorry", "join Alice 127.0.0.5", "unban Alice");
        assertHas(out, "[console] Alice was unbanned by CONSOLE.", "[console] Alice is not banned.");
        assertFalse(out.contains("refused"), out);
        // Alice's newest row is the ban, and it must carry the reason typed after the name.
        assertEquals("sorry", plugin.store().history(null, "Alice", 1).get(0).removalReason());
    }

    @Test void unmuteLetsThePlayerChat() throws Exception {
        assertHas(run("join Alice 127.0.0.5", "mute Alice", "unmute Alice", "chat Alice hi"), "[Alice] Alice was unmuted by CONSOLE.", "[console] <Alice> hi");
    }

    @Test void unwarnEndsOnlyTheNewestWarning() throws Exception {
        assertHas(run("warn Alice one", "warn Alice two", "unwarn Alice", "checkwarn Alice"), "[console] The newest warning of Alice was removed by CONSOLE.", "[console] Alice has 1 active warnings.");
        // The warning still active is the older one.
        assertEquals("one", plugin.store().activeWarnings(null, "Alice", 10).get(0).reason());
    }

    @Test void deleteFlagLeavesNoRow() throws Exception {
        // '-d' must remove the mute's row instead of only ending it.
        run("mute Alice", "unmute Alice -d");
        assertTrue(plugin.store().history(null, "Alice", 10).isEmpty());
    }

    @Test void staffrollbackAndPrunehistoryNeedConfirmation() throws Exception {
        run("ban Alice --sender=Mod", "mute Bob --sender=Mod", "warn Bob");
        // Without --confirm the command only asks for it, so the ban must still be active
        // afterwards.
        assertHas(run("staffrollback Mod"), "run /staffrollback Mod --confirm");
        assertTrue(plugin.store().active("BAN", null, "Alice", null).isPresent());
        // Mod issued the ban and the mute; the plain 'warn Bob' is by CONSOLE and is not counted.
        assertHas(run("staffrollback Mod --confirm"), "[console] Ended 2 punishments issued by Mod.");
        // Prunehistory deletes Bob's ended mute and keeps his active warning, leaving one WARN
        // row.
        assertHas(run("prunehistory Bob", "prunehistory Bob --confirm"), "run /prunehistory Bob --confirm", "[console] Deleted 1 ended punishments of Bob.");
        var rows = plugin.store().history(null, "Bob", 10);
        assertTrue(rows.size() == 1 && rows.get(0).type().equals("WARN"));
    }
}
