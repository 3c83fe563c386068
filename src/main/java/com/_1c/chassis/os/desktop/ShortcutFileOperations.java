/*
 * Static helpers that wrap java.nio.file failures in OsDesktopException. They remove a shortcut
 * along with the folders it leaves empty, and they report each change to an optional consumer.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Операции с файлами ярлыков, общие для сервисов.
 */
final class ShortcutFileOperations {

    private ShortcutFileOperations() {
    }

    /**
     * Создание папки вместе с недостающими родительскими папками.
     * @param dir папка
     * @throws OsDesktopException если папку создать не удалось
     */
    static void createDirectories(Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new OsDesktopException(IMessagesList.Messages.cannotCreate(dir.toString()), e);
        }
    }

    /**
     * Удаление файла ярлыка и папок, оставшихся пустыми между ним и знакомой папкой. Отсутствующий ярлык не
     * считается ошибкой, и о нём ничего не сообщается.
     * @param knownFolderPath знакомая папка, которая не удаляется
     * @param shortcutFile файл ярлыка
     * @param sideEffectDescriptionConsumer callback для предоставления описания каждого удаления
     * @throws OsDesktopException если удалить не удалось
     */
    static void delete(Path knownFolderPath, Path shortcutFile,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        // current is declared outside the try so the error names the path that failed: the
        // shortcut itself or the folder reached by the walk.
        Path current = shortcutFile;
        try {
            // A missing file returns at once, with no report and no folder cleanup.
            if (!Files.deleteIfExists(shortcutFile)) {
                return;
            }
            report(sideEffectDescriptionConsumer, IMessagesList.Messages.fileDeleted(shortcutFile));
            // Walk up towards the known folder, which itself always stays.
            for (current = shortcutFile.getParent();
                    current != null && current.startsWith(knownFolderPath) && !current.equals(knownFolderPath)
                            && isEmptyDirectory(current);
                    current = current.getParent()) {
                // The loop stops at the filesystem root, at a path outside the known folder, at
                // the known folder itself, or at the first folder that is not empty. With known
                // folder /d and file /d/a/b/x, it deletes /d/a/b if empty, then /d/a if empty, and
                // never /d.
                Files.delete(current);
                report(sideEffectDescriptionConsumer, IMessagesList.Messages.directoryDeleted(current));
            }
        } catch (IOException e) {
            throw new OsDesktopException(IMessagesList.Messages.cannotDelete(String.valueOf(current)), e);
        }
    }

    private static boolean isEmptyDirectory(Path dir) throws IOException {
        // The directory stream is closed by try-with-resources after only its first entry is
        // checked.
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) {
            return !entries.iterator().hasNext();
        }
    }

    private static void report(@Nullable Consumer<String> consumer, String description) {
        // A null consumer turns reporting off; the change itself still happens.
        if (consumer != null) {
            consumer.accept(description);
        }
    }
}
