package com._1c.chassis.os.desktop;

/**
 * Значения и ключи реестра Windows в разделе HKEY_CLASSES_ROOT.
 */
interface IWindowsRegistry {

	/**
	 * Запись строкового значения; недостающие ключи создаются.
	 * @param key путь ключа, например {@code myapp\shell\open\command}
	 * @param attribute имя значения; пустая строка означает значение по умолчанию
	 * @param value значение
	 * @throws OsDesktopException если записать значение не удалось
	 */
	void setValue(String key, String attribute, String value);

	/**
	 * Чтение строкового значения.
	 * @param key путь ключа
	 * @param attribute имя значения; пустая строка означает значение по умолчанию
	 * @return значение
	 * @throws OsDesktopException если ключа или значения нет или прочитать его не удалось
	 */
	String getValue(String key, String attribute);

	/**
	 * Удаление ключа вместе с подключами.
	 * @param key путь ключа
	 * @throws OsDesktopException если удалить ключ не удалось
	 */
	void deleteKey(String key);
}
