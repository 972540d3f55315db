/*
 * Splits raw command arguments into positional arguments and option flags in one left-to-right
 * pass, keeping the result in an immutable record.
 */
package net.belteza;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

record ParsedCommand(List<String> arguments, boolean silent, boolean extraSilent, boolean hidden, boolean ipBased,
        boolean publicPunishment, boolean noOverride, boolean modify, boolean delete,
        boolean skipAction, boolean noQueue, boolean confirm, String serverScope,
        String senderName, String senderUuid, String serverOrigin) {

    static ParsedCommand parse(String[] raw, boolean silentByDefault, String defaultScope) {
        var args = new ArrayList<String>();
        var silent = silentByDefault;
        var extraSilent = false;
        var hidden = false;
        var publicPunishment = false;
        var ip = false;
        var noOverride = false;
        var modify = false;
        var delete = false;
        var skipAction = false;
        var noQueue = false;
        var confirm = false;
        var literal = false;
        var scope = defaultScope;
        String senderName = null;
        String senderUuid = null;
        String senderServer = null;
        // Later tokens override earlier ones: "-s -p" ends public and not silent, while "-p -s" is
        // silent yet still flagged public.
        for (var token : raw) {
            if (literal) { args.add(token); continue; }
            // After a bare -- every token is positional; for example, Steve -- -s spam yields the
            // arguments Steve, -s and spam, and leaves silent at its default.
            if (token.equals("--")) { literal = true; continue; }
            var lower = token.toLowerCase(Locale.ROOT);
            // The switch matches exact case, so -s and -S differ and --MODIFY becomes an argument;
            // the long options under default are compared lower-cased.
            switch (token) {
                case "-s" -> silent = true;
                case "-S" -> { silent = true; extraSilent = true; }
                case "-p" -> { silent = false; publicPunishment = true; }
                case "-I" -> ip = true;
                case "-N" -> noOverride = true;
                case "-m", "--modify" -> modify = true;
                case "-d", "--delete" -> delete = true;
                default -> {
                    if (lower.equals("--hide")) hidden = true;
                    else if (lower.equals("--skip")) skipAction = true;
                    else if (lower.equals("--no-queue")) noQueue = true;
                    else if (lower.equals("--confirm")) confirm = true;
                    else if (lower.equals("-g")) scope = "*";
                    else if (lower.startsWith("server:")) scope = normalizeScope(token.substring(7));
                    else if (lower.startsWith("--sender=")) senderName = token.substring(token.indexOf('=') + 1);
                    else if (lower.startsWith("--sender-uuid=")) senderUuid = token.substring(token.indexOf('=') + 1);
                    else if (lower.startsWith("--server-origin=")) senderServer = token.substring(token.indexOf('=') + 1);
                    else args.add(token);
                }
            }
        }
        // The arguments are copied into an unmodifiable list.
        return new ParsedCommand(List.copyOf(args), silent, extraSilent, hidden, ip, publicPunishment, noOverride,
            modify, delete, skipAction, noQueue, confirm, scope, senderName, senderUuid, senderServer);
    }

    /**
     * Case-insensitive: global, all and * mean every server, and local and this mean local. For
     * example, server:Hub keeps Hub.
     */
    private static String normalizeScope(String scope) { return switch (scope.toLowerCase(Locale.ROOT)) { case "*", "global", "all" -> "*"; case "local", "this" -> "local"; default -> scope; }; }
}
