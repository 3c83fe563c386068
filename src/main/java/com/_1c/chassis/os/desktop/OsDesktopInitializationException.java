/*
 * A subclass for startup failures, so a catch of OsDesktopException also catches it. Its only
 * constructor requires a cause.
 */
package com._1c.chassis.os.desktop;

/**
 * Ошибка при инициализации сервиса, например при загрузке его разделяемой библиотеки.
 */
public class OsDesktopInitializationException extends OsDesktopException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message описание ошибки
     * @param cause причина ошибки
     */
    public OsDesktopInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
