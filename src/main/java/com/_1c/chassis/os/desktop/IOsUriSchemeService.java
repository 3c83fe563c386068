package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;

import java.util.function.Consumer;

/**
 * Сервис для регистрации обработчиков схем URI.
 */
public interface IOsUriSchemeService {

    /**
     * Регистрация обработчика схемы URI.
     * @param protocol схема URI, например {@code myapp} для ссылок {@code myapp://...}
     * @param params параметры регистрации; путь к исполняемому файлу обязателен
     * @param sideEffectDescriptionConsumer callback для предоставления описания изменения, происходящего при
     *     регистрации
     * @throws OsDesktopException если операция не удалась
     * @throws SecurityException если обнаружена проблема с правами доступа
     */
    void registerUriScheme(String protocol, UriSchemeRegistrationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer);

    /**
     * Регистрация существующего ярлыка обработчиком схемы URI.
     * @param protocol схема URI
     * @param knownFolder папка, в которой создан ярлык
     * @param shortcutRelativePath путь ярлыка внутри знакомой папки
     * @param sideEffectDescriptionConsumer callback для предоставления описания изменения, происходящего при
     *     регистрации
     * @throws OsDesktopException если операция не удалась
     * @throws SecurityException если обнаружена проблема с правами доступа
     */
    void registerUriSchemeForShortcut(String protocol, KnownFolder knownFolder, String shortcutRelativePath,
            @Nullable Consumer<String> sideEffectDescriptionConsumer);

    /**
     * Отмена регистрации обработчика схемы URI.
     * @param protocol схема URI
     * @param sideEffectDescriptionConsumer callback для предоставления описания изменения, происходящего при
     *     отмене регистрации
     * @throws OsDesktopException если операция не удалась
     * @throws SecurityException если обнаружена проблема с правами доступа
     */
    void unregisterUriScheme(String protocol, @Nullable Consumer<String> sideEffectDescriptionConsumer);
}
