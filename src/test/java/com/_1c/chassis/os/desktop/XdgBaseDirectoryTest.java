/*
 * Checks XdgBaseDirectory with hand-made environment maps: the spec defaults for empty, relative
 * or missing values, and the desktop folder read from user-dirs.dirs with $HOME expanded.
 */
package com._1c.chassis.os.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;

class XdgBaseDirectoryTest {

    @Test
    void unsetEmptyOrRelativeValuesGiveTheSpecDefaults() {
        // XDG_DATA_HOME is empty and XDG_CONFIG_HOME is relative, so both fall back; XDG_DATA_DIRS
        // skips "relative" and gives /opt/share; XDG_CONFIG_DIRS is missing, so /etc/xdg applies.
        XdgBaseDirectory xdg = new XdgBaseDirectory(Map.of("HOME", "/home/u", "XDG_DATA_HOME", "",
                "XDG_CONFIG_HOME", "relative/config", "XDG_DATA_DIRS", "relative:/opt/share:/usr/share"));
        assertEquals(Paths.get("/home/u/.local/share"), xdg.getDataHome());
        assertEquals(Paths.get("/home/u/.config"), xdg.getConfigHome());
        assertEquals(Paths.get("/opt/share"), xdg.getFirstDataDir());
        assertEquals(Paths.get("/etc/xdg"), xdg.getFirstConfigDir());
        // The expected value assumes no user-dirs.dirs under /home/u/.config, so the $HOME/Desktop
        // fallback applies.
        assertEquals(Paths.get("/home/u/Desktop"), xdg.getDesktopDir());
    }

    @Test
    void desktopFolderComesFromUserDirs() throws Exception {
        // Absolute, so the expanded "$HOME" string in the file equals home.resolve below.
        Path home = Paths.get("target", "test-desktop", "user-dirs").toAbsolutePath();
        Files.createDirectories(home.resolve(".config"));
        // The comment line and the documents line must be skipped; the non-ASCII folder name
        // checks that the file is read as UTF-8.
        Files.writeString(home.resolve(".config/user-dirs.dirs"),
                "# comment\nXDG_DOCUMENTS_DIR=\"$HOME/Docs\"\nXDG_DESKTOP_DIR=\"$HOME/Рабочий стол\"\n");
        XdgBaseDirectory xdg = new XdgBaseDirectory(Map.of("HOME", home.toString()));
        assertEquals(home.resolve("Рабочий стол"), xdg.getDesktopDir());
    }
}
