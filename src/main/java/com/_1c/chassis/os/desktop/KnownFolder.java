/*
 * Lists the folders where shortcuts can be placed. Each constant carries two fixed flags that say
 * whether the folder is supported on Linux and on Windows.
 */
package com._1c.chassis.os.desktop;

/**
 * Известные папки, в которых создаются ярлыки.
 */
public enum KnownFolder {
    /** Рабочий стол пользователя. */
    USER_DESKTOP(true, true),
    /** Общий рабочий стол. */
    COMMON_DESKTOP(false, true),
    /** Документы пользователя. */
    USER_DOCUMENTS(false, true),
    /** Общие документы. */
    COMMON_DOCUMENTS(false, true),
    /** Программы пользователя. */
    USER_PROGRAMS(true, true),
    /** Общие программы. */
    COMMON_PROGRAMS(true, true),
    /** Меню «Пуск» пользователя. */
    USER_START_MENU(false, true),
    /** Общее меню «Пуск». */
    COMMON_START_MENU(false, true),
    /** Автозагрузка пользователя. */
    USER_STARTUP(true, true),
    /** Общая автозагрузка. */
    COMMON_STARTUP(true, true),
    /** Ярлыки, закреплённые пользователем на панели быстрого запуска. */
    USER_QUICK_LAUNCH_PINNED(false, true),
    /** Папки меню приложений пользователя, заданные относительным путём ярлыка. */
    USER_START_MENU_CATEGORIES_LIST(true, false),
    /** Общие папки меню приложений, заданные относительным путём ярлыка. */
    COMMON_START_MENU_CATEGORIES_LIST(true, false);

    /**
     * Seven constants are true for Linux. Eleven are true for Windows: every constant except the
     * two categories lists, which are true only for Linux.
     */
    private final boolean supportedInLinux;
    private final boolean supportedInWindows;

    /**
     * The flags are set once here and never change.
     */
    KnownFolder(boolean supportedInLinux, boolean supportedInWindows) {
        this.supportedInLinux = supportedInLinux;
        this.supportedInWindows = supportedInWindows;
    }

    /**
     * @return поддерживается ли папка в ОС Linux
     */
    public boolean isSupportedInLinux() {
        // Reads the flag set by the constructor.
        return supportedInLinux;
    }

    /**
     * @return поддерживается ли папка в ОС Microsoft Windows
     */
    public boolean isSupportedInWindows() {
        // Reads the flag set by the constructor.
        return supportedInWindows;
    }
}
