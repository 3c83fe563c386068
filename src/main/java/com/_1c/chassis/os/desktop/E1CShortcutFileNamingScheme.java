/*
 * Builds file names by putting VENDOR_PREFIX before a flattened relative path. Desktop and
 * directory names are built the same way, so "Office/Tools" gives "e1c-Office-Tools" in both
 * cases. The menu name takes no path at all.
 */
package com._1c.chassis.os.desktop;

/**
 * Имена файлов с префиксом поставщика {@code e1c-}. Один и тот же относительный путь всегда даёт одно и то же
 * имя; разделители пути заменяются на '-', так что файлы лежат прямо в своей папке.
 */
final class E1CShortcutFileNamingScheme implements IShortcutFileNamingScheme {

    private static final String VENDOR_PREFIX = "e1c-";

    @Override
    public String getDesktopFileName(String relativePath) {
        // Both '/' and '\' are flattened, so "a\b/c" and "a/b/c" give the same name.
        return VENDOR_PREFIX + flatten(relativePath);
    }

    @Override
    public String getDirectoryFileName(String relativePath) {
        return VENDOR_PREFIX + flatten(relativePath);
    }

    @Override
    public String getMenuFileName() {
        // The same name is returned on every call, whatever entry it is used for.
        return VENDOR_PREFIX + "applications";
    }

    private static String flatten(String relativePath) {
        // "Office/Tools/Calc" gives "Office-Tools-Calc", the way the menu spec turns subfolders into file IDs.
        return relativePath.replace('/', '-').replace('\\', '-');
    }
}
