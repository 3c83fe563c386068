/*
 * Resolves the XDG base folders once, in the constructor, from an environment map, and then serves
 * them from final fields. A variable is used only when it holds an absolute path; otherwise the
 * spec default under home, /usr/local/share or /etc/xdg applies. For the list variables only the
 * first absolute entry is kept. getDesktopDir is not cached: it reads user-dirs.dirs from the
 * config home on every call.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Папки по спецификации
 * <a href="https://specifications.freedesktop.org/basedir-spec/latest/">XDG Base Directory</a>, взятые из
 * окружения, с умолчаниями спецификации, и папка рабочего стола пользователя.
 */
class XdgBaseDirectory {

    private static final String USER_DIRS_FILE = "user-dirs.dirs";
    /**
     * The '=' is part of the key, so a line whose key only starts with XDG_DESKTOP_DIR, such as
     * XDG_DESKTOP_DIRX=, does not match.
     */
    private static final String DESKTOP_DIR_KEY = "XDG_DESKTOP_DIR=";

    private final Path home;
    private final Path dataHome;
    private final Path configHome;
    private final Path firstDataDir;
    private final Path firstConfigDir;

    XdgBaseDirectory() {
        // Production use reads the process environment; the map constructor lets tests pass their
        // own variables.
        this(System.getenv());
    }

    /**
     * @param env переменные окружения
     */
    XdgBaseDirectory(Map<String, String> env) {
        String homeValue = env.get("HOME");
        // A missing or empty HOME falls back to the user.home system property; neither value is
        // checked for being absolute.
        home = Paths.get(Strings.isNullOrEmpty(homeValue) ? System.getProperty("user.home") : homeValue);
        dataHome = firstAbsolute(env.get("XDG_DATA_HOME"), home.resolve(".local/share"));
        configHome = firstAbsolute(env.get("XDG_CONFIG_HOME"), home.resolve(".config"));
        // The default is used only when no entry is absolute; for example "relative:/opt/share"
        // gives /opt/share.
        firstDataDir = firstAbsolute(env.get("XDG_DATA_DIRS"), Paths.get("/usr/local/share"));
        firstConfigDir = firstAbsolute(env.get("XDG_CONFIG_DIRS"), Paths.get("/etc/xdg"));
    }

    /**
     * @return папка данных пользователя ($XDG_DATA_HOME)
     */
    @Nonnull
    Path getDataHome() {
        return dataHome;
    }

    /**
     * @return папка настроек пользователя ($XDG_CONFIG_HOME)
     */
    @Nonnull
    Path getConfigHome() {
        return configHome;
    }

    /**
     * @return первая из общих папок данных ($XDG_DATA_DIRS)
     */
    @Nonnull
    Path getFirstDataDir() {
        return firstDataDir;
    }

    /**
     * @return первая из общих папок настроек ($XDG_CONFIG_DIRS)
     */
    @Nonnull
    Path getFirstConfigDir() {
        return firstConfigDir;
    }

    /**
     * Папка рабочего стола из XDG_DESKTOP_DIR в $XDG_CONFIG_HOME/user-dirs.dirs, иначе $HOME/Desktop.
     * @return папка рабочего стола пользователя
     */
    @Nonnull
    Path getDesktopDir() {
        Path userDirs = configHome.resolve(USER_DIRS_FILE);
        // A missing or unreadable file is not an error and leads to $HOME/Desktop; an IOException
        // during the read itself becomes OsDesktopException.
        if (Files.isReadable(userDirs)) {
            try {
                for (String line : Files.readAllLines(userDirs, StandardCharsets.UTF_8)) {
                    // The line has the form XDG_DESKTOP_DIR="$HOME/Desktop" or XDG_DESKTOP_DIR="/abs/path".
                    String trimmed = line.trim();
                    if (trimmed.startsWith(DESKTOP_DIR_KEY)) {
                        // All double quotes are removed, not just the outer pair, so
                        // "$HOME/Desktop" in quotes becomes $HOME/Desktop.
                        String value = trimmed.substring(DESKTOP_DIR_KEY.length()).replace("\"", "");
                        // The first matching line wins, and only a leading "$HOME" is expanded, by
                        // joining strings: with home /home/u, "$HOME/Рабочий стол" gives
                        // /home/u/Рабочий стол.
                        return value.startsWith("$HOME")
                                ? Paths.get(home + value.substring("$HOME".length()))
                                : Paths.get(value);
                    }
                }
            } catch (IOException e) {
                throw new OsDesktopException(IMessagesList.Messages.cannotRead(userDirs.toString()), e);
            }
        }
        // Also reached when the file exists but has no XDG_DESKTOP_DIR line.
        return home.resolve("Desktop");
    }

    /**
     * The first absolute entry of a ':'-separated value; the spec says to ignore relative ones.
     */
    private static Path firstAbsolute(@Nullable String value, Path defaultPath) {
        if (!Strings.isNullOrEmpty(value)) {
            for (String entry : value.split(":")) {
                // Empty entries, for example from "a::b" or a trailing ':', are skipped, as are
                // relative ones.
                if (!entry.isEmpty() && Paths.get(entry).isAbsolute()) {
                    return Paths.get(entry);
                }
            }
        }
        return defaultPath;
    }
}
