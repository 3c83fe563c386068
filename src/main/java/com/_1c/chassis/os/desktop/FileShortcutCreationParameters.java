package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Параметры для создания ярлыка для файла в качестве цели запуска ярлыка.
 */
public final class FileShortcutCreationParameters {

    /**
     * Создание билдера для сборки параметров создания ярлыка.
     * @return Билдер для сборки параметров.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * targetFilePath is never null in a built instance because build() rejects a missing target,
     * so getTargetFilePath can call toString without a check.
     */
    private final Path targetFilePath;
    private final String description;
    private final Path iconPath;
    private final String args;
    private final Path workingDir;
    private final boolean runAsAdmin;

    private FileShortcutCreationParameters(Path targetFilePath, @Nullable String description, @Nullable Path iconPath,
            @Nullable String args, @Nullable Path workingDir, boolean runAsAdmin) {
        this.targetFilePath = targetFilePath;
        this.description = description;
        this.iconPath = iconPath;
        this.args = args;
        this.workingDir = workingDir;
        this.runAsAdmin = runAsAdmin;
    }

    /**
     * @return Путь к исполняемому файлу, на который должен ссылаться ярлык.
     */
    @Nonnull
    public String getTargetFilePath() {
        return targetFilePath.toString();
    }

    /**
     * @return Описание ярлыка.
     */
    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * @return путь к иконке ярлыка.
     */
    @Nullable
    public Path getIconPath() {
        return iconPath;
    }

    /**
     * @return Путь к иконке ярлыка в виде строки.
     */
    @Nullable
    public String getIconPathString() {
        return iconPath != null ? iconPath.toString() : null;
    }

    /**
     * @return Аргументы ярлыка
     */
    @Nullable
    public String getArgs() {
        return args;
    }

    /**
     * @return путь к рабочей директории ярлыка в виде строки.
     */
    @Nullable
    public String getWorkingDirString() {
        return workingDir != null ? workingDir.toString() : null;
    }

    /**
     * @return путь к рабочей директории ярлыка.
     */
    @Nullable
    public Path getWorkingDirPath() {
        return workingDir;
    }

    /**
     * @return признак того, что запускать файл, на который указывает ярлык, следует от имени администратора (в ОС
     *     Microsoft Windows)
     */
    public boolean isRunAsAdmin() {
        return runAsAdmin;
    }

    /**
     * Билдер для сборки параметров создания.
     */
    public static final class Builder {

        private Path targetFilePath;
        private String description;
        private Path iconPath;
        private String args;
        private Path workingDir;
        private boolean runAsAdmin;

        private Builder() {
        }

        /**
         * Установка пути к исполняемому файлу, на который должен ссылаться ярлык.
         * @param targetFilePath путь к исполняемому файлу
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setTargetFilePath(Path targetFilePath) {
            // Only the target path is required. A null here fails at once, not later in build().
            Preconditions.checkArgument(targetFilePath != null, "targetFilePath must not be null");
            this.targetFilePath = targetFilePath;
            return this;
        }

        /**
         * Установка пути к исполняемому файлу, на который должен ссылаться ярлык. Путь передаётся в виде строки.
         * @param targetFilePathAsString путь к исполняемому файлу в виде строки
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setTargetFilePath(String targetFilePathAsString) {
            Preconditions.checkArgument(!Strings.isNullOrEmpty(targetFilePathAsString),
                    "targetFilePathAsString must not be null or empty");
            // The string is normalized and the Path overload is not: "a/./b/../c" is stored as
            // "a/c". Paths.get throws InvalidPathException for a string the file system cannot
            // parse.
            this.targetFilePath = Paths.get(targetFilePathAsString).normalize();
            return this;
        }

        /**
         * Установка описания ярлыка.
         * @param description описание ярлыка
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setDescription(@Nullable String description) {
            // An empty description is stored as null, so "" and null mean the same thing and no
            // Comment key is written for either.
            this.description = Strings.emptyToNull(description);
            return this;
        }

        /**
         * Установка пути к иконке ярлыка.
         * @param iconPath путь к иконке ярлыка
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setIconPath(@Nullable Path iconPath) {
            // The Path is kept exactly as given, without normalization, unlike the string
            // overload.
            this.iconPath = iconPath;
            return this;
        }

        /**
         * Установка пути к иконке ярлыка в виде строки.
         * @param iconPathAsString путь к иконке ярлыка в виде строки
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setIconPath(@Nullable String iconPathAsString) {
            String iconPathNonEmpty = Strings.emptyToNull(iconPathAsString);
            // An empty string clears the icon the same way null does. Any other string is
            // normalized the same way as the target path.
            this.iconPath = iconPathNonEmpty != null ? Paths.get(iconPathNonEmpty).normalize() : null;
            return this;
        }

        /**
         * Установка аргументов запуска ярлыка.
         * @param args аргументы запуска ярлыка
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setArgs(@Nullable String args) {
            // Empty arguments become null, so nothing is appended after the target in the Exec
            // line.
            this.args = Strings.emptyToNull(args);
            return this;
        }

        /**
         * Установка рабочей директории ярлыка.
         * @param workingDir рабочая директория ярлыка
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setWorkingDir(@Nullable Path workingDir) {
            this.workingDir = workingDir;
            return this;
        }

        /**
         * Установка рабочей директории ярлыка, переданной в виде строки.
         * @param workingDirAsString рабочая директория ярлыка, переданная в виде строки
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setWorkingDir(@Nullable String workingDirAsString) {
            String workingDirNonEmpty = Strings.emptyToNull(workingDirAsString);
            // An empty string clears the working directory. Any other string is normalized as the
            // other string setters do.
            this.workingDir = workingDirNonEmpty != null ? Paths.get(workingDirNonEmpty).normalize() : null;
            return this;
        }

        /**
         * Установка признака того, что запускать файл, на который указывает ярлык, следует от имени администратора
         * (в ОС Microsoft Windows)
         * @param runAsAdmin признак запуска от имени администратора
         * @return ссылка на билдер
         */
        @Nonnull
        public Builder setRunAsAdmin(boolean runAsAdmin) {
            this.runAsAdmin = runAsAdmin;
            return this;
        }

        /**
         * Setters overwrite earlier values, and calling build() again yields another instance with
         * the current values.
         */
        @Nonnull
        public FileShortcutCreationParameters build() {
            Preconditions.checkArgument(targetFilePath != null, "targetFilePath must not be null");
            return new FileShortcutCreationParameters(targetFilePath, description, iconPath, args, workingDir,
                    runAsAdmin);
        }
    }
}
