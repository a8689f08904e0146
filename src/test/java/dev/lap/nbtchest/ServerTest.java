package dev.lap.nbtchest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;

import standin.Main;

/**
 * Runs the stand-in server on typed lines, as the README's start command does, in a run folder
 * of the test's own, and returns what it printed.
 */
public abstract class ServerTest {

    @TempDir
    protected Path run;

    /** Each step is a typed line, or a Runnable that runs when the server comes to read it. */
    protected String play(Object... steps) {
        Deque<Object> queue = new ArrayDeque<>(List.of(steps));
        BufferedReader in = new BufferedReader(new StringReader("")) {
            @Override
            public String readLine() {
                while (queue.peek() instanceof Runnable r) {
                    queue.pop();
                    r.run();
                }
                return (String) queue.poll();
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Main.run(run.toFile(), in, new PrintStream(out, true, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A file in the plugin's data folder. */
    protected Path data(String file) {
        return run.resolve("plugins/SinceDungeon-NBTChest/" + file);
    }

    protected String read(String file) {
        try {
            return Files.readString(data(file));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected Runnable write(String file, String text) {
        return () -> {
            try {
                Files.createDirectories(data(file).getParent());
                Files.writeString(data(file), text);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }
}
