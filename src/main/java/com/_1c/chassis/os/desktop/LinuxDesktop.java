/*
 * Places .desktop files in the desktop folder or in the user or common autostart folder. Each
 * place has one create and one delete method. Each of these methods only chooses a folder and
 * hands it, with the relative path, to the inherited writeDesktopFile or deleteDesktopFile. The
 * user autostart folder lies under the config home and the common one under the first config
 * directory, both in a subfolder named by AUTOSTART.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;

import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Ярлыки на рабочем столе пользователя и записи автозапуска
 * (<a href="https://specifications.freedesktop.org/autostart-spec/latest/">Desktop Application Autostart
 * Specification</a>).
 */
class LinuxDesktop extends LinuxFreedesktop {

    private static final String AUTOSTART = "autostart";

    LinuxDesktop(XdgBaseDirectory xdg, IShortcutFileNamingScheme fileNamingScheme) {
        super(xdg, fileNamingScheme);
    }

    void createUserShortcut(String relativePath, FileShortcutCreationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        // Each create method and its matching delete resolve the same folder. If the folder used
        // by one changes, the other must change too, or delete looks in the wrong place.
        writeDesktopFile(xdg.getDesktopDir(), relativePath, params, sideEffectDescriptionConsumer);
    }

    void deleteUserShortcut(String relativePath, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        deleteDesktopFile(xdg.getDesktopDir(), relativePath, sideEffectDescriptionConsumer);
    }

    void createUserStartupShortcut(String relativePath, FileShortcutCreationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        writeDesktopFile(userAutostartDir(), relativePath, params, sideEffectDescriptionConsumer);
    }

    void deleteUserStartupShortcut(String relativePath, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        deleteDesktopFile(userAutostartDir(), relativePath, sideEffectDescriptionConsumer);
    }

    void createCommonStartupShortcut(String relativePath, FileShortcutCreationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        writeDesktopFile(commonAutostartDir(), relativePath, params, sideEffectDescriptionConsumer);
    }

    void deleteCommonStartupShortcut(String relativePath, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        deleteDesktopFile(commonAutostartDir(), relativePath, sideEffectDescriptionConsumer);
    }

    private Path userAutostartDir() {
        // The path is resolved from xdg on every call, so nothing is cached between a create and a
        // delete.
        return xdg.getConfigHome().resolve(AUTOSTART);
    }

    private Path commonAutostartDir() {
        return xdg.getFirstConfigDir().resolve(AUTOSTART);
    }
}
