/*
 * Registers URI schemes on Windows by writing keys and values through WindowsDesktopService's
 * registry methods. Every write or delete is reported as a message to an optional consumer. Both
 * register methods go through setUrlProtocol, which writes the key's default value, an empty "URL
 * Protocol" value and the open command. registerUriScheme can also write a DefaultIcon value. The
 * shortcut variant points the command at the .lnk path that the desktop service computes for the
 * folder. unregisterUriScheme deletes the protocol key as a whole.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.function.Consumer;

/**
 * Реализация {@link IOsUriSchemeService} для Windows OS: обработчик схемы URI в разделе реестра
 * HKEY_CLASSES_ROOT.
 */
class WindowsUriSchemeService implements IOsUriSchemeService {
	/**
	 * An empty attribute name addresses the key's default, unnamed value.
	 */
	private static final String DEFAULT_VALUE = "";
	private static final String URL_PROTOCOL = "URL Protocol";
	/**
	 * Key suffixes start with a backslash so they append straight to the protocol, giving for
	 * example demo\DefaultIcon.
	 */
	private static final String DEFAULT_ICON_KEY = "\\DefaultIcon";
	private static final String COMMAND_KEY = "\\shell\\open\\command";

	private final WindowsDesktopService desktopService;

	WindowsUriSchemeService(WindowsDesktopService desktopService) {
		this.desktopService = desktopService;
	}

	@Override
	public void registerUriScheme(String protocol, UriSchemeRegistrationParameters params,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(protocol), "protocol must not be null or empty");
		Preconditions.checkArgument(params != null, "parameters must not be null");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(params.getTargetFilePath()),
				"targetFilePath must not be null");

		// An unset or empty name falls back to the protocol, so "demo" registered without a name
		// gets "URL:demo".
		String name = Strings.isNullOrEmpty(params.getName()) ? protocol : params.getName();
		setUrlProtocol(protocol, name, params.getTargetFilePath(), params.getArgs(), sideEffectDescriptionConsumer);
		// The icon value is written only when an icon was set; a DefaultIcon value from an earlier
		// registration is not removed here.
		if (params.getIconPath() != null) {
			setValue(protocol + DEFAULT_ICON_KEY, DEFAULT_VALUE, params.getIconPathString(),
					sideEffectDescriptionConsumer);
		}
	}

	@Override
	public void registerUriSchemeForShortcut(String protocol, KnownFolder knownFolder, String shortcutRelativePath,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(protocol), "protocol must not be null or empty");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(shortcutRelativePath),
				"shortcutRelativePath must not be null or empty");

		// The command runs the .lnk file that createFileShortcut writes for this folder and path.
		String shortcutFile = desktopService.getShortcutFile(knownFolder, shortcutRelativePath).toString();
		// The protocol also serves as the display name, and no arguments are passed to the
		// shortcut.
		setUrlProtocol(protocol, protocol, shortcutFile, null, sideEffectDescriptionConsumer);
	}

	@Override
	public void unregisterUriScheme(String protocol, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(protocol), "protocol must not be null or empty");

		// The key is deleted before the message is sent, so a delete that throws reports nothing;
		// the test expects OsDesktopException for a key that is already gone.
		desktopService.deleteKey(protocol);
		if (sideEffectDescriptionConsumer != null) {
			sideEffectDescriptionConsumer.accept(IMessagesList.Messages.registryKeyDeleted(protocol));
		}
	}

	private void setUrlProtocol(String protocol, String name, String target, @Nullable String args,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		// Writes happen in this order and each one is reported as it happens, so the first message
		// is always the default value "URL:" plus the name.
		setValue(protocol, DEFAULT_VALUE, "URL:" + name, sideEffectDescriptionConsumer);
		setValue(protocol, URL_PROTOCOL, "", sideEffectDescriptionConsumer);
		// For example "C:\App\app.exe" -x "%1"; Windows puts the URI in place of %1.
		String command = '"' + target + '"' + (Strings.isNullOrEmpty(args) ? "" : " " + args) + " \"%1\"";
		// The target is always quoted, so a path with spaces stays one argument; args are inserted
		// unquoted, exactly as the caller wrote them.
		setValue(protocol + COMMAND_KEY, DEFAULT_VALUE, command, sideEffectDescriptionConsumer);
	}

	private void setValue(String key, String attribute, String value,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		// The message is sent only after the write returns, so the consumer sees only completed
		// writes.
		desktopService.setValue(key, attribute, value);
		if (sideEffectDescriptionConsumer != null) {
			sideEffectDescriptionConsumer.accept(IMessagesList.Messages.registryValueSet(key, attribute, value));
		}
	}
}
