/*
 * Checks that ShortcutFileOperations.delete removes the shortcut, then every parent folder left
 * empty, stops at the known folder, and reports each removal to the consumer from the innermost
 * outward.
 */
package com._1c.chassis.os.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShortcutFileOperationsTest {

    @Test
    void deleteRemovesTheFoldersLeftEmptyUpToTheKnownFolder() throws Exception {
        Path known = Paths.get("target", "test-desktop", "known");
        Path shortcut = known.resolve("A/B/C/app.lnk");
        ShortcutFileOperations.createDirectories(shortcut.getParent());
        Files.createFile(shortcut);
        // This sibling file keeps A non-empty, so the first delete must stop after B.
        Files.createFile(known.resolve("A/other.lnk"));
        List<String> changes = new ArrayList<>();

        // The expected messages are the file first, then C, then B.
        ShortcutFileOperations.delete(known, shortcut, changes::add);
        assertFalse(Files.exists(known.resolve("A/B")));
        assertTrue(Files.exists(known.resolve("A/other.lnk")));
        assertEquals(List.of("File " + shortcut + " deleted", "Empty directory " + known.resolve("A/B/C") + " deleted",
                "Empty directory " + known.resolve("A/B") + " deleted"), changes);

        // The known folder stays even when empty, and a shortcut that is not there is no change.
        ShortcutFileOperations.delete(known, known.resolve("A/other.lnk"), changes::add);
        ShortcutFileOperations.delete(known, shortcut, changes::add);
        assertTrue(Files.isDirectory(known));
        // Three messages come from the first delete and two from removing other.lnk (the file and
        // the now empty A); deleting the shortcut that is already gone adds none.
        assertEquals(5, changes.size());
    }
}
