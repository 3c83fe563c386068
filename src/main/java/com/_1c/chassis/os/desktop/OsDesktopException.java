/*
 * The library's unchecked failure, so service methods throw it without declaring it. The
 * two-argument constructor keeps the wrapped IOException or parser error as the cause.
 */
package com._1c.chassis.os.desktop;

/**
 * Ошибка при работе с рабочим столом, списками программ или схемами URI.
 */
public class OsDesktopException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message описание ошибки
     */
    public OsDesktopException(String message) {
        super(message);
    }

    /**
     * @param message описание ошибки
     * @param cause причина ошибки
     */
    public OsDesktopException(String message, Throwable cause) {
        super(message, cause);
    }
}
