package dev.lap.nbtchest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/**
 * Runs the stand-in server on typed lines, as the README's start command does, in a run folder
 * of the test's own, and returns what it printed.
 */
public abstract class ServerTest {

    @TempDir
    protected Path run;

    protected String play(String... lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Main.run(run.toFile(), new BufferedReader(new StringReader(String.join("\n", lines))),
                    new PrintStream(out, true, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A file in the plugin's data folder. */
    protected Path data(String file) {
        return run.resolve("plugins/SinceDungeon-NBTChest/" + file);
    }
}
