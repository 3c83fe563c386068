/*
 * Implements the desktop service and a registry accessor on Windows by delegating to a native
 * library. Public methods check their arguments, build absolute normalized paths, and pass strings
 * to static native methods; native failures are caught as OsDesktopException. The library must be
 * loaded through one of the package-private initialize methods before any native method is used.
 * LOCK and the static initialized flag make a successful load happen at most once per class
 * loader, shared by every instance. Shortcut methods turn a known folder plus a relative name into
 * a .lnk path, create its parent directories, and report the result to an optional consumer.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Реализация {@link IOsDesktopService} для Windows OS
 */
class WindowsDesktopService implements IOsDesktopService, IWindowsRegistry {
	/**
	 * Base name only: System.loadLibrary adds the platform prefix and suffix itself, while the
	 * path-based initialize bypasses this constant entirely.
	 */
	private static final String PACKAGE_LIBRARY = "josdsk";

	private static final Logger LOGGER = LoggerFactory.getLogger(WindowsDesktopService.class);

	/**
	 * Guards the initialized check and the load together, so two threads cannot both load the
	 * library while the flag is still false.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Filled once in the static block and then unmodifiable. A folder without an entry gets null
	 * here, which getKnownFolderPath(UUID) rejects as "Unknown guid".
	 */
	private static final Map<KnownFolder, UUID> KNOWN_FOLDER_GUIDS;

	/**
	 * Set only after a load returns normally, so a failed load leaves it false and a later
	 * initialize call tries again.
	 */
	private static volatile boolean initialized = false;

	static {
		// The EnumMap keeps entries in KnownFolder order and is wrapped read-only once filled, so
		// no code can add or replace a mapping later.
		Map<KnownFolder, UUID> t = new EnumMap<>(KnownFolder.class);
		t.put(KnownFolder.USER_DESKTOP, UUID.fromString("B4BFCC3A-DB2C-424C-B029-7FE99A87C641"));
		t.put(KnownFolder.COMMON_DESKTOP, UUID.fromString("C4AA340D-F20F-4863-AFEF-F87EF2E6BA25"));
		t.put(KnownFolder.USER_DOCUMENTS, UUID.fromString("FDD39AD0-238F-46AF-ADB4-6C85480369C7"));
		t.put(KnownFolder.COMMON_DOCUMENTS, UUID.fromString("ED4824AF-DCE4-45A8-81E2-FC7965083634"));
		t.put(KnownFolder.USER_PROGRAMS, UUID.fromString("A77F5D77-2E2B-44C3-A6A2-ABA601054A51"));
		t.put(KnownFolder.COMMON_PROGRAMS, UUID.fromString("0139D44E-6AFE-49F2-8690-3DAFCAE6FFB8"));
		t.put(KnownFolder.USER_START_MENU, UUID.fromString("625B53C3-AB48-4EC1-BA1F-A1EF4146FC19"));
		t.put(KnownFolder.COMMON_START_MENU, UUID.fromString("A4115719-D62E-491D-AA7C-E74B8BE3B067"));
		t.put(KnownFolder.USER_STARTUP, UUID.fromString("B97D20BB-F46A-4C97-BA10-5E3608430854"));
		t.put(KnownFolder.COMMON_STARTUP, UUID.fromString("82A5EA35-D9CD-47C5-9629-E15D2F714E6E"));
		t.put(KnownFolder.USER_QUICK_LAUNCH_PINNED, UUID.fromString("9E3995AB-1F9C-4F13-B827-48B24B6C7174"));

		KNOWN_FOLDER_GUIDS = Collections.unmodifiableMap(t);
	}

	@Nonnull
	public Path getKnownFolderPath(KnownFolder folder) {
		// Null folders and folders that report no Windows support are rejected here, so the
		// null-guid check in the overload fires only for supported folders that lack a map entry.
		checkKnownFolderArg(folder);

		UUID guid = KNOWN_FOLDER_GUIDS.get(folder);
		return getKnownFolderPath(guid);
	}

	@Nonnull
	public Path getKnownFolderPath(UUID guid) {
		Preconditions.checkArgument(guid != null, "Unknown guid");
		// The UUID crosses to native code as two 64-bit primitives, most significant half first;
		// the native side must rebuild it in that order.
		long hi = guid.getMostSignificantBits();
		long low = guid.getLeastSignificantBits();

		String path = getKnownFolderPath0(hi, low);
		// The native string becomes an absolute normalized Path; a relative result would be
		// resolved against the JVM's working directory.
		return Paths.get(path).toAbsolutePath().normalize();
	}

	@Override
	@SuppressWarnings("java:S107")
	public void createFileShortcut(KnownFolder knownFolder, String relativePath, Path targetFilePath,
			@Nullable String description, @Nullable Path iconPath, @Nullable String args,
			@Nullable Path workingDir, boolean runAsAdmin, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(targetFilePath != null, "targetDirPath must not be null");
		// The non-empty check matters because removeStartingSlash reads the first character
		// without a length check.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath), "relativePath must not be null or empty");

		// 1) create path to shortcut file
		Path knownFolderPath = getKnownFolderPath(knownFolder);
		// Example: "/Apps/Tool" becomes "/Apps/Tool.lnk", then "Apps/Tool.lnk", and resolves to
		// <folder>/Apps/Tool.lnk. A leading separator left in place would make resolve ignore the
		// known folder.
		Path shortcutFile = knownFolderPath.resolve(removeStartingSlash(addExtensionIfAbsent(relativePath)))
				.toAbsolutePath().normalize();

		// 2) prepare data
		String tgt = targetFilePath.toAbsolutePath().normalize().toString();
		// Optional paths are converted only when present; null goes to the native call unchanged
		// as "not set".
		String icon = (iconPath != null) ? iconPath.toAbsolutePath().normalize().toString() : null;
		String wd = (workingDir != null) ? workingDir.toAbsolutePath().normalize().toString() : null;

		// 3) create parent directories of shortcut file if necessary
		Path shortcutDir = shortcutFile.getParent();
		// The parent is never null, because the shortcut file is resolved under an absolute
		// known-folder path.
		ShortcutFileOperations.createDirectories(shortcutDir);

		// 4) create shortcut
		boolean overwrite = Files.exists(shortcutFile);
		// overwrite is read before this call because afterwards the file always exists. Both
		// overloads pass ignoreExisting as false.
		createShortcut0(shortcutFile.toString(), tgt, description, args, wd, icon, false, runAsAdmin);

		// 5) generate side effect description
		if (sideEffectDescriptionConsumer != null) {
			// The consumer receives one message per call, and only if the native call returned
			// without throwing.
			sideEffectDescriptionConsumer.accept(overwrite
					? IMessagesList.Messages.fileOverwritten(shortcutFile)
					: IMessagesList.Messages.fileCreated(shortcutFile));
		}
	}

	@Override
	public void createFileShortcut(KnownFolder knownFolder, String relativePath,
			FileShortcutCreationParameters params, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(knownFolder != null, "knownFolder must not be null");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath), "relativePath must not be null or empty");

		// 1) create path to shortcut file
		Path knownFolderPath = getKnownFolderPath(knownFolder);
		// The derivation is the same as in the other overload, so both produce the same .lnk path
		// for the same folder and name.
		Path shortcutFile = knownFolderPath.resolve(removeStartingSlash(addExtensionIfAbsent(relativePath)))
				.toAbsolutePath().normalize();

		// 2) create parent directories of shortcut file if necessary
		Path shortcutDir = shortcutFile.getParent();
		// The values for the native call come from the params getters unchanged, without the
		// absolute-path normalization the other overload applies.
		ShortcutFileOperations.createDirectories(shortcutDir);

		// 3) create shortcut
		boolean overwrite = Files.exists(shortcutFile);
		// params is not checked, so a null one throws NullPointerException here, after the parent
		// directories were already created in step 2.
		createShortcut0(shortcutFile.toString(), params.getTargetFilePath(), params.getDescription(),
				params.getArgs(), params.getWorkingDirString(), params.getIconPathString(),
				false, params.isRunAsAdmin());

		// 4) generate side effect description
		if (sideEffectDescriptionConsumer != null) {
			sideEffectDescriptionConsumer.accept(overwrite
					? IMessagesList.Messages.fileOverwritten(shortcutFile)
					: IMessagesList.Messages.fileCreated(shortcutFile));
		}
	}

	@Override
	public void deleteFileShortcut(KnownFolder knownFolder, String relativePath,
			@Nullable Consumer<String> sideEffectDescriptionConsumer) {
		Preconditions.checkArgument(knownFolder != null, "knownFolder must not be null");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath), "relativePath must not be null or empty");

		// Uses the same derivation as the create methods, so a shortcut created as "Tool" or
		// "Tool.lnk" is deleted with either name.
		Path knownFolderPath = getKnownFolderPath(knownFolder);
		Path shortcutFile = knownFolderPath.resolve(removeStartingSlash(addExtensionIfAbsent(relativePath)))
				.toAbsolutePath().normalize();

		ShortcutFileOperations.delete(knownFolderPath, shortcutFile, sideEffectDescriptionConsumer);
	}

	/**
	 * Путь к .lnk-файлу, который {@link #createFileShortcut} создаёт для папки и относительного пути.
	 */
	@Nonnull
	Path getShortcutFile(KnownFolder knownFolder, String relativePath) {
		// Without the non-empty check of the public methods, an empty relativePath fails in
		// removeStartingSlash with StringIndexOutOfBoundsException.
		return getKnownFolderPath(knownFolder).resolve(removeStartingSlash(addExtensionIfAbsent(relativePath)))
				.toAbsolutePath().normalize();
	}

	@Override
	public IOsUriSchemeService getOsUriSchemeService() {
		// Returns a new scheme service on every call, handing it this instance.
		return new WindowsUriSchemeService(this);
	}

	@Override
	public void setValue(String key, String attribute, String value) {
		// key must be non-empty, but attribute and value are rejected only when null, so an empty
		// attribute reaches the native call.
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("key must not be null or empty");
		}
		if (attribute == null) {
			throw new IllegalArgumentException("attribute must not be null");
		}
		if (value == null) {
			throw new IllegalArgumentException("value must not be null");
		}

		try {
			setRegClassesRootValue0(key, attribute, value);
		} catch (OsDesktopException e) {
			// The new exception's message adds key, attribute and value to the native message; the
			// caught exception is not attached as its cause.
			throw new OsDesktopException(
					IMessagesList.Messages.cannotSetRegistryValue(key, attribute, value, e.getMessage()));
		}
	}

	@Override
	public String getValue(String key, String attribute) {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("key must not be null or empty");
		}
		if (attribute == null) {
			throw new IllegalArgumentException("attribute must not be null");
		}

		try {
			return getRegClassesRootValue0(key, attribute);
		} catch (OsDesktopException e) {
			// Same rewrapping as setValue, naming key and attribute; a successful read returns the
			// native string as is.
			throw new OsDesktopException(
					IMessagesList.Messages.cannotReadRegistryValue(key, attribute, e.getMessage()));
		}
	}

	@Override
	public void deleteKey(String key) {
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("key must not be null or empty");
		}
		try {
			deleteRegClassesRootKey0(key);
		} catch (OsDesktopException e) {
			// The message names the key and the native error; the original exception is not
			// chained.
			throw new OsDesktopException(IMessagesList.Messages.cannotRemoveRegistryKey(key, e.getMessage()));
		}
	}

	/**
	 * Инициализирует {@link WindowsDesktopService}. Пытается загрузить
	 * разделяемую библиотеку {@code josdsk.dll} с помощью {@link
	 * System#loadLibrary(String)} для поиска DLL нужно пользоваться {@code
	 * java.library.path}.
	 *
	 * @throws OsDesktopInitializationException
	 * 		если произошла ошибка при попытке загрузить разделяемую библиотеку
	 * 		{@code *josdsk[.dll]*}
	 * @see System#loadLibrary(String)
	 */
	void initialize() {
		// UnsatisfiedLinkError is caught outside the synchronized block, so the lock is released
		// before wrapping, and initialized stays false.
		try {
			synchronized (LOCK) {
				if (!initialized) {
					loadBundleLibrary(PACKAGE_LIBRARY);
					initialized = true;
				}
			}
		} catch (UnsatisfiedLinkError e) {
			String msg = IMessagesList.Messages.cannotLoadNativeLibrary(PACKAGE_LIBRARY, e.getMessage());
			throw new OsDesktopInitializationException(msg, e);
		}
	}

	/**
	 * Инициализирует {@link WindowsDesktopService}. Пытается загрузить
	 * разделяемую библиотеку {@code josdsk.dll} по указанному пути с
	 * помощью {@link System#load(String)}.
	 *
	 * @param libPath
	 * 		путь в файловой системе к файлу библиотеки
	 * 		{@code *josdsk[.dll]*}
	 * @throws OsDesktopInitializationException
	 * 		если произошла ошибка при попытке загрузить разделяемую библиотеку
	 * 		{@code *josdsk[.dll]*}
	 * @see System#load(String)
	 */
	void initialize(Path libPath) {
		Preconditions.checkArgument(libPath != null, "libPath must not be null");
		// Made absolute first because System.load accepts only an absolute pathname.
		String fullLibPathname = libPath.toAbsolutePath().normalize().toString();
		// Shares LOCK and the flag with the no-argument initialize, so whichever succeeds first
		// wins and later calls to either do nothing.
		synchronized (LOCK) {
			if (!initialized) {
				initialize(fullLibPathname);
				initialized = true;
			}
		}
	}

	/**
	 * Wraps a failure with the full pathname in the message, whereas the no-argument variant names
	 * only the base library.
	 */
	private void initialize(String fullLibPathname) {
		try {
			loadLibrary(fullLibPathname);
		} catch (UnsatisfiedLinkError e) {
			String msg = IMessagesList.Messages.cannotLoadNativeLibrary(fullLibPathname, e.getMessage());
			throw new OsDesktopInitializationException(msg, e);
		}
	}

	private String addExtensionIfAbsent(String name) {
		String ret = name;
		// The suffix test is case-sensitive: "Tool.LNK" becomes "Tool.LNK.lnk".
		if (!ret.endsWith(".lnk")) {
			ret += ".lnk";
		}
		return ret;
	}

	private String removeStartingSlash(String path) {
		// Callers guarantee a non-empty string. Only one separator is dropped, so "//a.lnk"
		// becomes "/a.lnk".
		char c = path.charAt(0);
		return (c == '/' || c == '\\') ? path.substring(1) : path;
	}

	private void checkKnownFolderArg(KnownFolder folder) {
		Preconditions.checkArgument(folder != null, "folder must not be null");

		// A folder that has a GUID in the map is still refused if isSupportedInWindows returns
		// false.
		if (!folder.isSupportedInWindows()) {
			throw new IllegalArgumentException(folder + " is not supported in Windows");
		}
	}

	// Message factories below are called from the native library
	@SuppressWarnings("unused")
	private static String cannotGetKnownFolder(String nativeErr) {
		// Each factory only forwards the native error text to IMessagesList. JNI looks these up by
		// name and String-to-String signature, so renaming one or changing its signature breaks
		// that lookup.
		return IMessagesList.Messages.cannotGetKnownFolder(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String cannotInitCom(String nativeErr) {
		return IMessagesList.Messages.cannotInitCom(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String cannotCreateIShellLinkInstance(String nativeErr) {
		return IMessagesList.Messages.cannotCreateIShellLinkInstance(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String cannotSetLinkPath(String nativeErr) {
		return IMessagesList.Messages.cannotSetLinkPath(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String cannotSetLinkDescr(String nativeErr) {
		return IMessagesList.Messages.cannotSetLinkDescr(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String cannotSetLinkArgs(String nativeErr) {
		return IMessagesList.Messages.cannotSetLinkArgs(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String cannotSetLinkWorkingDir(String nativeErr) {
		return IMessagesList.Messages.cannotSetLinkWorkingDir(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String cannotSetLinkIconLocation(String nativeErr) {
		return IMessagesList.Messages.cannotSetLinkIconLocation(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String cannotQueryIPersistFileInterface(String nativeErr) {
		return IMessagesList.Messages.cannotQueryIPersistFileInterface(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String cannotQueryIShellLinkDataListInterface(String nativeErr) {
		return IMessagesList.Messages.cannotQueryIShellLinkDataListInterface(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String cannotSaveLink(String nativeErr) {
		return IMessagesList.Messages.cannotSaveLink(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String nativeCannotCreateRegistryKey(String nativeErr) {
		return IMessagesList.Messages.nativeCannotCreateRegistryKey(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String nativeCannotSetRegistryValue(String nativeErr) {
		return IMessagesList.Messages.nativeCannotSetRegistryValue(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String nativeCannotOpenRegistryKey(String nativeErr) {
		return IMessagesList.Messages.nativeCannotOpenRegistryKey(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String nativeCannotReadRegistryValue(String nativeErr) {
		return IMessagesList.Messages.nativeCannotReadRegistryValue(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String nativeCannotAllocateMemory(String nativeErr) {
		return IMessagesList.Messages.nativeCannotAllocateMemory(nativeErr);
	}

	@SuppressWarnings("unused")
	private static String nativeCannotRemoveRegistryKey(String nativeErr) {
		return IMessagesList.Messages.nativeCannotRemoveRegistryKey(nativeErr);
	}

	/**
	 * Takes the GUID halves in the order getKnownFolderPath(UUID) splits them and returns the
	 * folder path as a string.
	 */
	@Nonnull
	private static native String getKnownFolderPath0(long hi, long low);

	/**
	 * Optional strings may be null. The Java callers always pass ignoreExisting as false.
	 */
	@SuppressWarnings("java:S107")
	private static native void createShortcut0(String shortcutFilePath, String targetFilePath,
			@Nullable String description, @Nullable String args,
			@Nullable String workingDir, @Nullable String iconPath, boolean ignoreExisting, boolean runAsAdmin);

	/**
	 * These three back the IWindowsRegistry methods, whose callers catch their failures as
	 * OsDesktopException and rethrow with context.
	 */
	private static native void setRegClassesRootValue0(String key, String attribute, String value);

	private static native String getRegClassesRootValue0(String key, String attribute);

	private static native void deleteRegClassesRootKey0(String key);

	private static void loadLibrary(String fullLibPathname) throws UnsatisfiedLinkError {
		// Running System.load inside doPrivileged keeps a restricted caller's permissions from
		// blocking the load when a SecurityManager is active. UnsatisfiedLinkError passes through
		// unwrapped.
		PrivilegedAction<?> action = () -> {
			System.load(fullLibPathname);
			return null;
		};
		LOGGER.debug("Loading library: {}", fullLibPathname);
		AccessController.doPrivileged(action);
		// Logged only when the load returned normally.
		LOGGER.debug("Library loaded: {}", fullLibPathname);
	}

	private static void loadBundleLibrary(String name) throws UnsatisfiedLinkError {
		PrivilegedAction<?> action = () -> {
			// Logging inside the action records the search path before loadLibrary runs, so it
			// appears in the log even when loading then fails.
			LOGGER.debug("Loading library: {}. java.library.path={}", name, System.getProperty("java.library.path"));
			System.loadLibrary(name);
			return null;
		};
		AccessController.doPrivileged(action);
		LOGGER.debug("Library loaded: {}", name);
	}
}
