/*
 * Drives the plug-in's punishing commands through host input lines and checks both what players
 * and the console are sent and what the store records. It covers bans and IP bans that kick online
 * targets and refuse later logins, every kind of mute blocking chat, warnings and kicks, bad input
 * that records nothing, the keep and replace flags for an existing ban, silent notices, and
 * templates that climb a ladder of steps.
 */
package net.belteza;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PunishmentCommandsTest extends HostFixture {
    @Test void banAndTempbanKickTheTargetAndRefuseItsLogin() throws Exception {
        // Both targets join first so the bans can kick them; rejoining must then be refused at
        // pre-login, which the host prints as '[NAME refused]'.
        var out = run("join Alice 127.0.0.5", "join Bob 127.0.0.6", "ban Alice griefing", "tempban Bob 2h spam", "join Alice 127.0.0.5", "join Bob 127.0.0.6");
        assertHas(out, "[Alice kicked] You are banned from this server.\nReason: griefing", "[console] Alice was banned by CONSOLE (forever): griefing",
            "[Bob kicked] You are banned from this server.\nReason: spam\nEnds in: 2 hours", "[Alice refused]", "[Bob refused]");
    }

    @Test void ipbanAndTempipbanReachEveryAccountOnTheAddress() throws Exception {
        var out = run("join Alice 127.0.0.5", "join Carl 127.0.0.5", "join Bob 127.0.0.6", "ipban Alice", "tempipban 127.0.0.6 1d proxies", "join Eve 127.0.0.5", "join Fay 127.0.0.6");
        assertHas(out, "[Alice kicked]", "[Carl kicked]", "[Bob kicked] You are banned from this server.\nReason: proxies", "[Eve refused]", "[Fay refused]");
    }

    @Test void mutesOfEveryKindSilenceTheirTargets() throws Exception {
        var out = run("join Alice 127.0.0.5", "join Bob 127.0.0.6", "join Carl 127.0.0.6", "join Dan 127.0.0.7", "join Eve 127.0.0.8",
            "mute Alice", "tempmute Dan 10m", "ipmute Bob", "tempipmute 127.0.0.8 1h", "chat Alice a", "chat Carl b", "chat Dan c", "chat Eve d");
        assertHas(out, "[Alice] You are muted: No reason given", "[Carl] You are muted: No reason given", "[Dan] You are muted for 10 minutes: No reason given", "[Eve] You are muted for 1 hour");
        // The host relays '<name> text' to its viewers only when the chat event is not cancelled,
        // so no such console line may appear.
        assertFalse(out.contains("[console] <"), out);
    }

    @Test void warnAndKickReachTheTargetAndKickNeedsItOnline() throws Exception {
        // The expected texts show the typed reasons 'language' and 'afk' arriving as 'Bad
        // language' and 'AFK'; Bob never joined, so he cannot be kicked.
        var out = run("join Alice 127.0.0.5", "warn Alice language", "kick Bob", "kick Alice afk");
        assertHas(out, "[Alice] You were warned by CONSOLE: Bad language", "[console] Alice has 1 active warnings.", "[console] Bob is not online.", "[Alice kicked] You were kicked for being away: AFK");
        // Alice's two rows are the warning and the kick.
        assertEquals(2, plugin.store().history(null, "Alice", 10).size());
    }

    @Test void aBadDurationOrAMissingTargetRecordsNothing() throws Exception {
        // '5x' is not a valid duration, a bare tempmute names no target, and '-I' asks for the
        // address of Alice, who has never joined.
        assertHas(run("tempban Alice 5x cheat", "tempmute", "warn Alice -I"), "[console] '5x' is not a duration", "[console] Usage: /tempmute", "[console] No IP address is known for Alice.");
        // None of the three failures may leave a row behind.
        assertTrue(plugin.store().history(null, "Alice", 10).isEmpty());
    }

    @Test void noOverrideKeepsTheBanAndModifyReplacesIt() throws Exception {
        // '-N' must keep the first ban and report it, recording nothing; '-m' replaces it, so the
        // first ban ends and the third becomes the active one.
        assertHas(run("ban Alice first", "ban Alice second -N", "ban Alice third -m"), "[console] Alice already has an active ban");
        var rows = plugin.store().history(null, "Alice", 10);
        assertEquals(2, rows.size());
        // History comes newest first, so index 0 is the 'third' ban and index 1 the ended first
        // one.
        assertTrue(rows.get(0).active() && rows.get(0).reason().equals("third") && !rows.get(1).active());
    }

    @Test void noticesFollowTheSilentFlags() throws Exception {
        // Alice holds no permissions, Bob only belteza.notify.silent, and Carl is op. The
        // console's '-s' warning must reach Bob and the console but not Alice; Carl's '-S --hide'
        // warning must reach Carl, shown as issued by Staff, but not the console. Dan never joins,
        // so warnings must work on offline names.
        var out = run("join Alice 127.0.0.5", "join Bob 127.0.0.6 belteza.notify.silent", "join Carl 127.0.0.7 op", "warn Dan -s rude", "as Carl warn Dan -S --hide loud");
        assertHas(out, "[Bob] Dan was warned by CONSOLE: rude", "[console] Dan was warned by CONSOLE: rude", "[Carl] Dan was warned by Staff: loud");
        assertFalse(out.contains("[Alice] Dan") || out.contains("[console] Dan was warned by Staff"), out);
    }

    @Test void ladderTemplatesClimbAndTemplatePermissionsAreRequired() throws Exception {
        // Dave holds belteza.ban but not the template's own permission, so his ban is refused; the
        // console then uses the template twice.
        assertHas(run("join Dave 127.0.0.9 belteza.ban", "as Dave ban Alice cheating", "ban Alice cheating", "ban Alice cheating"), "[Dave] You may not use the template cheating.");
        var rows = plugin.store().history(null, "Alice", 10);
        // The second use of the template lands on step 2.
        assertEquals(2, rows.get(0).templateStep());
        // Step 2 must last seven days: 7 × 86,400,000 ms = 604,800,000 ms between creation and
        // expiry, within 1000 ms.
        assertEquals(7 * 86_400_000L, rows.get(0).expiresAt() - rows.get(0).createdAt(), 1000);
    }
}
