package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/**
 * Сервис для работы с рабочим столом и списками программ.
 */
@ThreadSafe
public interface IOsDesktopService {

    /**
     * Функция создания сервиса для ОС Linux с параметрами по умолчанию.
     * @return возвращает созданный сервис
     */
    @Nonnull
    static IOsDesktopService createLinuxOsDesktopService() {
        // The Linux service gets the XDG directory lookup and the E1C naming scheme as defaults.
        // Its constructor also changes a JVM-wide system property.
        XdgBaseDirectory xdg = new XdgBaseDirectory();
        IShortcutFileNamingScheme fileNamingScheme = new E1CShortcutFileNamingScheme();
        return new LinuxDesktopService(xdg, fileNamingScheme);
    }

    /**
     * Функция создания сервиса для ОС Microsoft Windows с параметрами по умолчанию.
     * @return возвращает созданный сервис
     */
    @Nonnull
    static IOsDesktopService createWindowsOsDesktopService() {
        // initialize() runs before the instance is returned, so callers never receive an
        // uninitialized Windows service.
        WindowsDesktopService s = new WindowsDesktopService();
        s.initialize();
        return s;
    }

    /**
     * Функция создания сервиса для ОС Microsoft Windows с явным путём к dll-модулю.
     * @param windowsDllPah путь к dll-модулю
     * @return возвращает созданный сервис
     */
    @Nonnull
    static IOsDesktopService createWindowsOsDesktopService(Path windowsDllPah) {
        // A null DLL path is rejected before any service object is created.
        Preconditions.checkArgument(windowsDllPah != null, "windowsDllPah must not be null");
        WindowsDesktopService s = new WindowsDesktopService();
        s.initialize(windowsDllPah);
        return s;
    }

    /**
     * Создание ярлыка для файла.
     * @param knownFolder папка, в которой создаётся ярлык
     * @param relativePath путь внутри знакомой папки
     * @param targetFilePath путь к исполняемому фалу, на который будет ссылаться ярлык (любой другой файл будет
     *     открыть при помощи соответствующих типу файла программ)
     * @param description описание ярлыка, если null, параметр задан не будет
     * @param iconPath путь к иконке ярлыка, если null, будет взята иконка по умолчанию
     * @param args аргументы запуска ярлыка, если null, параметр задан не будет
     * @param workingDir путь к рабочей папке ярлыка, если null, параметр задан не будет
     * @param runAsAdmin есть это на Microsoft Windows, то следует ли запускать файл, на который указывает ярлык, от
     *     имени администратора
     * @param sideEffectDescriptionConsumer callback для предоставления описания изменения, происходящего при создании
     *     ярлыка (см.
     *     {@link #createFileShortcut(KnownFolder, String, FileShortcutCreationParameters, Consumer)
     *     createFileShortcut(KnownFolder folder, String shortcutPath, FileShortcutCreationParameters params,
     *     Consumer consumer)})
     * @throws OsDesktopException если операция не удалась
     * @throws SecurityException если обнаружена проблема с правами доступа
     */
    void createFileShortcut(KnownFolder knownFolder, String relativePath, Path targetFilePath,
            @Nullable String description, @Nullable Path iconPath, @Nullable String args, @Nullable Path workingDir,
            boolean runAsAdmin, @Nullable Consumer<String> sideEffectDescriptionConsumer);

    /**
     * Создание ярлыка для файла.
     * @param knownFolder папка, в которой создаётся ярлык
     * @param relativePath путь внутри знакомой папки
     * @param params параметры создания ярлыка
     * @param sideEffectDescriptionConsumer callback для предоставления описания изменения, происходящего при создании
     *     ярлыка
     * @throws OsDesktopException если операция не удалась
     * @throws SecurityException если обнаружена проблема с правами доступа
     */
    void createFileShortcut(KnownFolder knownFolder, String relativePath, FileShortcutCreationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer);

    /**
     * Удаление ярлыка.
     * @param knownFolder папка, из которой удаляется ярлык
     * @param relativePath путь внутри папки
     * @param sideEffectDescriptionConsumer callback для предоставления описания изменения, происходящего при удалении
     *     ярлыка
     * @throws OsDesktopException если операция не удалась
     * @throws SecurityException если обнаружена проблема с правами доступа
     */
    void deleteFileShortcut(KnownFolder knownFolder, String relativePath,
            @Nullable Consumer<String> sideEffectDescriptionConsumer);

    /**
     * @return сервис для работы со схемами URI
     */
    @Nonnull
    IOsUriSchemeService getOsUriSchemeService();
}
