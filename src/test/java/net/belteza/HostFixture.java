package net.belteza;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Enables the plug-in in the console host, as `mvn exec:java` does, on a fresh data folder. */
abstract class HostFixture {
    @TempDir Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    Host host;
    BelteZaPlugin plugin;

    @BeforeEach void enable() throws Exception {
        host = new Host(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (BelteZaPlugin) host.plugin();
    }

    @AfterEach void disable() throws Exception { host.line("stop"); }

    /** Runs host input lines and returns what they printed. */
    String run(String... lines) throws Exception {
        output.reset();
        for (var line : lines) host.line(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Waits up to five seconds for text printed by a background task. */
    String await(String expected) throws InterruptedException {
        for (var i = 0; i < 50 && !output.toString(StandardCharsets.UTF_8).contains(expected); i++) Thread.sleep(100);
        return output.toString(StandardCharsets.UTF_8);
    }

    static void assertHas(String out, String... expected) { for (var text : expected) assertTrue(out.contains(text), () -> "missing " + text + " in\n" + out); }
}
