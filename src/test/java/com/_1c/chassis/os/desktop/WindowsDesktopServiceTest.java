/*
 * Runs the Windows desktop service on the josdsk native library that the build places in target/;
 * the library keeps its files under JOSDSK_ROOT, so shortcuts and registry values can be read
 * back. The tests cover library loading, creating, overwriting and deleting .lnk files, registry
 * keys for URI schemes, and argument checks. The library-loading test has @Order(1) because the
 * loaded flag is static; tests without @Order run after it.
 */
package com._1c.chassis.os.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Windows service on the josdsk stand-in, which the build puts in target/ and surefire finds through
 * java.library.path; its root (JOSDSK_ROOT) lies under target/.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowsDesktopServiceTest {

	/**
	 * mapLibraryName adds the platform's prefix and suffix, for example libjosdsk.so on Linux or
	 * josdsk.dll on Windows.
	 */
	private static final Path LIBRARY = Paths.get("target", System.mapLibraryName("josdsk"));
	/**
	 * Folder under JOSDSK_ROOT where the library puts KnownFolder.USER_PROGRAMS shortcuts; the
	 * assertions read .lnk files from it.
	 */
	private static final Path USER_PROGRAMS = Paths.get(System.getenv("JOSDSK_ROOT"),
			"A77F5D77-2E2B-44C3-A6A2-ABA601054A51");

	/**
	 * JUnit makes a new instance per test by default, so every test starts with an empty list.
	 */
	private final List<String> changes = new ArrayList<>();

	@Test
	@Order(1)
	void libraryIsLoadedOnceAndAMissingOneIsReported() {
		// The loaded flag is static, so this runs before any other test loads the library.
		assertThrows(OsDesktopInitializationException.class,
				() -> IOsDesktopService.createWindowsOsDesktopService(Paths.get("target", "missing.so")));
		// The no-argument factory loads the default library, after which the missing path given
		// next is ignored.
		IOsDesktopService.createWindowsOsDesktopService();
		// Loaded already: the path is not loaded again, so a missing file is no error now.
		IOsDesktopService.createWindowsOsDesktopService(Paths.get("target", "missing.so"));
	}

	@Test
	void shortcutIsCreatedOverwrittenAndDeleted() throws Exception {
		IOsDesktopService service = IOsDesktopService.createWindowsOsDesktopService(LIBRARY);
		Path lnk = USER_PROGRAMS.resolve("Tools/Demo.lnk");
		// The first create writes every field as one key=value line; the relative path
		// "Tools/Demo" gets ".lnk" appended.
		service.createFileShortcut(KnownFolder.USER_PROGRAMS, "Tools/Demo", Paths.get("/opt/demo/demo"), "Demo app",
				Paths.get("/opt/demo/demo.ico"), "-x", Paths.get("/opt/demo"), true, changes::add);
		assertEquals("Target=/opt/demo/demo\nDescription=Demo app\nArguments=-x\nWorkingDirectory=/opt/demo\n"
				+ "IconLocation=/opt/demo/demo.ico\nRunAsAdmin=true\n", Files.readString(lnk));

		// A leading slash and an explicit ".lnk" name the same file as "Tools/Demo", so this
		// overwrites it; unset fields disappear and RunAsAdmin becomes false.
		service.createFileShortcut(KnownFolder.USER_PROGRAMS, "/Tools/Demo.lnk",
				FileShortcutCreationParameters.builder().setTargetFilePath("/opt/demo/demo").build(), changes::add);
		assertEquals("Target=/opt/demo/demo\nRunAsAdmin=false\n", Files.readString(lnk));
		service.deleteFileShortcut(KnownFolder.USER_PROGRAMS, "Tools/Demo", changes::add);
		// Deleting also removes the Tools folder now left empty, but the known folder itself
		// stays.
		assertFalse(Files.exists(lnk.getParent()));
		assertTrue(Files.isDirectory(USER_PROGRAMS));
		assertEquals(List.of("File " + lnk + " created", "File " + lnk + " overwritten", "File " + lnk + " deleted",
				"Empty directory " + lnk.getParent() + " deleted"), changes);
	}

	@Test
	void uriSchemeIsWrittenToTheRegistryAndRemoved() {
		// The cast gives access to getValue, which reads registry values back for the assertions.
		WindowsDesktopService service = (WindowsDesktopService) IOsDesktopService.createWindowsOsDesktopService(
				LIBRARY);
		IOsUriSchemeService uriService = service.getOsUriSchemeService();
		uriService.registerUriScheme("demo", UriSchemeRegistrationParameters.builder().setTargetFilePath("/opt/demo")
				.setName("Demo").setIconPath("/opt/demo.ico").setArgs("-open").build(), changes::add);
		assertEquals("URL:Demo", service.getValue("demo", ""));
		assertEquals("", service.getValue("demo", "URL Protocol"));
		assertEquals("/opt/demo.ico", service.getValue("demo\\DefaultIcon", ""));
		// Target in quotes, then the args, then the quoted "%1" placeholder.
		assertEquals("\"/opt/demo\" -open \"%1\"", service.getValue("demo\\shell\\open\\command", ""));
		assertEquals("Registry value HKEY_CLASSES_ROOT\\demo [] set to URL:Demo", changes.get(0));
		// Four writes: default value, URL Protocol, command, then DefaultIcon, because the icon is
		// written after setUrlProtocol.
		assertEquals(4, changes.size());

		// A null consumer adds no messages, so the unregister message below lands at index 4.
		uriService.registerUriSchemeForShortcut("demo", KnownFolder.USER_PROGRAMS, "Tools/Demo", null);
		// The command is rewritten to the .lnk path, with no args.
		assertEquals("\"" + USER_PROGRAMS.resolve("Tools/Demo.lnk") + "\" \"%1\"",
				service.getValue("demo\\shell\\open\\command", ""));

		uriService.unregisterUriScheme("demo", changes::add);
		assertEquals("Registry key HKEY_CLASSES_ROOT\\demo deleted", changes.get(4));
		OsDesktopException e = assertThrows(OsDesktopException.class, () -> service.getValue("demo", ""));
		assertTrue(e.getMessage().startsWith("Cannot read registry value HKEY_CLASSES_ROOT\\demo []: "
				+ "Cannot open registry key: "), e.getMessage());
		// The key is already gone, so a second unregister throws instead of being ignored.
		assertThrows(OsDesktopException.class, () -> uriService.unregisterUriScheme("demo", null));
	}

	@Test
	void refusesFoldersThatWindowsDoesNotSupportAndEmptyPaths() {
		IOsDesktopService service = IOsDesktopService.createWindowsOsDesktopService(LIBRARY);
		FileShortcutCreationParameters params = FileShortcutCreationParameters.builder().setTargetFilePath("/x")
				.build();
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> service.createFileShortcut(KnownFolder.USER_START_MENU_CATEGORIES_LIST, "App", params, null));
		assertEquals("USER_START_MENU_CATEGORIES_LIST is not supported in Windows", e.getMessage());
		assertThrows(IllegalArgumentException.class, () -> service.getOsUriSchemeService()
				.registerUriSchemeForShortcut("x", KnownFolder.COMMON_START_MENU_CATEGORIES_LIST, "App", null));
		assertThrows(IllegalArgumentException.class,
				() -> service.deleteFileShortcut(KnownFolder.USER_DESKTOP, "", null));
	}
}
