/*
 * Starts the server with one tab-completion line and checks the enable message, both command roots
 * offered at "/", exactly NBT_LOOT_CHEST and PARALLEL registered as actions, and presets.yml
 * present once the run ends.
 */
package dev.lap.nbtchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Set;

import net.danh.sinceDungeon.api.SinceDungeonAPI;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void enablingRegistersBothCommandsAndActionsAndStopWritesPresets() {
        String out = play("tab /");
        assertTrue(out.contains("SinceDungeon-NBTChest enabled"), out);
        assertTrue(out.contains("suggestions: sdnbt, lapparallel"), out);
        assertEquals(Set.of("NBT_LOOT_CHEST", "PARALLEL"), SinceDungeonAPI.get().getManager().getRegisteredActions());
        assertTrue(Files.exists(data("presets.yml")));
    }
}
