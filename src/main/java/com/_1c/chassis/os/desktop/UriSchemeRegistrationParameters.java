/*
 * Holds the settings for registering a URI scheme handler, and only the nested Builder fills them
 * in. builder() gives an empty builder, each setter stores one value and returns the same builder
 * for chaining, and build() copies the five values into a new instance. Setters turn empty strings
 * into null, so readers only need a null test. Paths given as strings are parsed and normalized
 * before they are stored. The getters return the target as a string and the icon as both a Path
 * and a string. No value is required at build time; the URI scheme services reject a missing
 * target when they register.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Параметры регистрации обработчика схемы URI.
 */
public final class UriSchemeRegistrationParameters {

    /**
     * Создание билдера для сборки параметров регистрации схемы URI.
     * @return Билдер для сборки параметров.
     */
    public static Builder builder() {
        // Each call returns a fresh builder with every field null, so callers never share builder
        // state.
        return new Builder();
    }

    /**
     * build() does not refuse a missing target: the services check it, so it may be null here.
     */
    private final Path targetFilePath;
    private final String name;
    private final String description;
    private final String args;
    private final Path iconPath;

    /**
     * Private, so instances come only from Builder.build(); the values are stored exactly as
     * given, with no checks.
     */
    private UriSchemeRegistrationParameters(@Nullable Path targetFilePath, @Nullable String name,
            @Nullable String description, @Nullable String args, @Nullable Path iconPath) {
        this.targetFilePath = targetFilePath;
        this.name = name;
        this.description = description;
        this.args = args;
        this.iconPath = iconPath;
    }

    /**
     * @return Путь к исполняемому файлу, который обрабатывает URI схемы, или null, если он не задан.
     */
    @Nullable
    public String getTargetFilePath() {
        // Converts on every call and keeps null as null, so the Windows service can test the
        // result with Strings.isNullOrEmpty.
        return targetFilePath != null ? targetFilePath.toString() : null;
    }

    /**
     * @return Имя обработчика.
     */
    @Nullable
    public String getName() {
        return name;
    }

    /**
     * @return Описание обработчика.
     */
    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * @return Аргументы запуска обработчика.
     */
    @Nullable
    public String getArgs() {
        return args;
    }

    /**
     * @return Путь к иконке обработчика.
     */
    @Nullable
    public Path getIconPath() {
        return iconPath;
    }

    /**
     * @return Путь к иконке обработчика в виде строки.
     */
    @Nullable
    public String getIconPathString() {
        // Converts the same way as the target; an icon set as the string "/opt/./demo.ico" was
        // normalized and comes back as "/opt/demo.ico".
        return iconPath != null ? iconPath.toString() : null;
    }

    /**
     * Билдер для сборки параметров регистрации.
     */
    public static final class Builder {

        /**
         * Every field starts as null and stays null until its setter is called; a later call to
         * the same setter overwrites the earlier value.
         */
        private Path targetFilePath;
        private String name;
        private String description;
        private String args;
        private Path iconPath;

        private Builder() {
        }

        /**
         * Установка пути к исполняемому файлу, который обрабатывает URI схемы.
         * @param targetFilePath путь к исполняемому файлу
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setTargetFilePath(Path targetFilePath) {
            // Unlike the optional setters, null is refused here with IllegalArgumentException
            // instead of clearing the value; the Path is stored without normalization.
            Preconditions.checkArgument(targetFilePath != null, "targetFilePath must not be null");
            this.targetFilePath = targetFilePath;
            return this;
        }

        /**
         * Установка пути к исполняемому файлу, переданного в виде строки.
         * @param targetFilePathAsString путь к исполняемому файлу в виде строки
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setTargetFilePath(String targetFilePathAsString) {
            // Both null and "" are refused; Paths.get can still throw InvalidPathException for a
            // string the file system cannot parse.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(targetFilePathAsString),
                    "targetFilePathAsString must not be null or empty");
            // Normalized as in FileShortcutCreationParameters: "a/./b/../c" is stored as "a/c".
            this.targetFilePath = Paths.get(targetFilePathAsString).normalize();
            return this;
        }

        /**
         * Установка имени обработчика; если оно не задано, именем служит схема.
         * @param name имя обработчика
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setName(@Nullable String name) {
            // emptyToNull turns "" into null, so an empty name falls back to the scheme just like
            // an unset one; the Windows service uses the protocol when getName() is null or empty.
            this.name = Strings.emptyToNull(name);
            return this;
        }

        /**
         * Установка описания обработчика.
         * @param description описание обработчика
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setDescription(@Nullable String description) {
            // "" is stored as null, so an empty description and an unset one look the same to
            // readers.
            this.description = Strings.emptyToNull(description);
            return this;
        }

        /**
         * Установка аргументов запуска обработчика.
         * @param args аргументы запуска
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setArgs(@Nullable String args) {
            // "" is stored as null; the Windows command line gets a space and the args only when
            // they are non-empty.
            this.args = Strings.emptyToNull(args);
            return this;
        }

        /**
         * Установка пути к иконке обработчика.
         * @param iconPath путь к иконке
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setIconPath(@Nullable Path iconPath) {
            // Accepts null, which clears an icon set earlier; this Path is not normalized.
            this.iconPath = iconPath;
            return this;
        }

        /**
         * Установка пути к иконке обработчика в виде строки.
         * @param iconPathAsString путь к иконке в виде строки
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setIconPath(@Nullable String iconPathAsString) {
            // "" becomes null and clears the icon instead of becoming an empty Path; any other
            // string is normalized like the target.
            String iconPathNonEmpty = Strings.emptyToNull(iconPathAsString);
            this.iconPath = iconPathNonEmpty != null ? Paths.get(iconPathNonEmpty).normalize() : null;
            return this;
        }

        /**
         * Сборка параметров. Обязателен только путь к исполняемому файлу, и его проверяют сервисы.
         * @return параметры регистрации
         */
        @Nonnull
        public UriSchemeRegistrationParameters build() {
            // The current builder values go into a new object, so setter calls made afterwards do
            // not change parameters already built, and one builder can build several instances.
            return new UriSchemeRegistrationParameters(targetFilePath, name, description, args, iconPath);
        }
    }
}
