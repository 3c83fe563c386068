package com._1c.chassis.os.desktop;

/**
 * Схема именования файлов ярлыков, каталогов и меню (без расширения).
 */
interface IShortcutFileNamingScheme {

    /**
     * @param relativePath путь ярлыка внутри знакомой папки
     * @return имя .desktop-файла ярлыка без расширения
     */
    String getDesktopFileName(String relativePath);

    /**
     * @param relativePath путь папки меню, например {@code Office/Tools}
     * @return имя .directory-файла папки без расширения
     */
    String getDirectoryFileName(String relativePath);

    /**
     * @return имя .menu-файла без расширения
     */
    String getMenuFileName();
}
