/*
 * Exercises the Linux desktop service through its public API from another package, with HOME and
 * the XDG variables set by the build to folders under target/. The tests check which folder each
 * known folder's .desktop entry goes to and what it contains. They check how start-menu categories
 * create .directory files and a shared .menu file, and that both are removed with the last entry.
 * They check how URI schemes add MimeType entries to .desktop files, and which folders and
 * arguments are refused. Change messages are collected so their order can be asserted.
 */
package com._1c.chassis.os.desktop.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com._1c.chassis.os.desktop.FileShortcutCreationParameters;
import com._1c.chassis.os.desktop.IOsDesktopService;
import com._1c.chassis.os.desktop.IOsUriSchemeService;
import com._1c.chassis.os.desktop.KnownFolder;
import com._1c.chassis.os.desktop.OsDesktopException;
import com._1c.chassis.os.desktop.UriSchemeRegistrationParameters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The Linux service as a caller in another package uses it; surefire points HOME and the XDG variables under target/.
 */
class LinuxDesktopServiceTest {

    /**
     * Read once when the class loads; the expected paths are built from the same variables the
     * service reads.
     */
    private static final Path HOME = Paths.get(System.getenv("HOME"));
    private static final Path DATA_HOME = Paths.get(System.getenv("XDG_DATA_HOME"));
    private static final Path CONFIG_HOME = Paths.get(System.getenv("XDG_CONFIG_HOME"));
    /**
     * Only the first entry of each list is used, matching XdgBaseDirectory when that entry is
     * absolute.
     */
    private static final Path DATA_DIR = Paths.get(System.getenv("XDG_DATA_DIRS").split(":")[0]);
    private static final Path CONFIG_DIR = Paths.get(System.getenv("XDG_CONFIG_DIRS").split(":")[0]);

    /**
     * A new service per test instance, so no test depends on state kept by another.
     */
    private final IOsDesktopService service = IOsDesktopService.createLinuxOsDesktopService();
    private final List<String> changes = new ArrayList<>();

    @Test
    void desktopShortcutIsWrittenOverwrittenAndDeleted() throws Exception {
        // "Tools/My App" becomes the file e1c-Tools-My App.desktop, with slashes turned into
        // dashes, and Name is the last segment; the expected path assumes the desktop folder is
        // HOME/Desktop.
        service.createFileShortcut(KnownFolder.USER_DESKTOP, "Tools/My App", Paths.get("/usr/bin/env"), "Runs env",
                Paths.get("/usr/share/icons/env.png"), "-i", Paths.get("/tmp"), false, changes::add);
        Path file = HOME.resolve("Desktop/e1c-Tools-My App.desktop");
        assertEquals("[Desktop Entry]\nType=Application\nName=My App\nExec=/usr/bin/env -i\nComment=Runs env\n"
                + "Path=/tmp\nIcon=/usr/share/icons/env.png\n", Files.readString(file));

        // Minimal params rewrite the same file; only the Name and Exec lines are checked.
        service.createFileShortcut(KnownFolder.USER_DESKTOP, "Tools/My App", params(), changes::add);
        assertTrue(Files.readString(file).contains("Name=My App\nExec=/usr/bin/env\n"));
        service.deleteFileShortcut(KnownFolder.USER_DESKTOP, "Tools/My App", changes::add);
        assertFalse(Files.exists(file));
        // One message each for create, overwrite and delete, in that order.
        assertEquals(List.of("File " + file + " created", "File " + file + " overwritten", "File " + file + " deleted"),
                changes);
    }

    @Test
    void programAndAutostartEntriesGoToTheirXdgFolders() {
        // User folders go under the data or config home, common ones under the first entry of
        // XDG_DATA_DIRS or XDG_CONFIG_DIRS; programs use applications/ and startup uses
        // autostart/.
        assertCreatedAndDeleted(KnownFolder.USER_PROGRAMS, DATA_HOME.resolve("applications"));
        assertCreatedAndDeleted(KnownFolder.COMMON_PROGRAMS, DATA_DIR.resolve("applications"));
        assertCreatedAndDeleted(KnownFolder.USER_STARTUP, CONFIG_HOME.resolve("autostart"));
        assertCreatedAndDeleted(KnownFolder.COMMON_STARTUP, CONFIG_DIR.resolve("autostart"));
    }

    @Test
    void startMenuEntriesShareTheMenuFileAndLeaveNoUnusedFolder() throws Exception {
        Path menu = CONFIG_HOME.resolve("menus/applications-merged/e1c-applications.menu");
        Path directories = DATA_HOME.resolve("desktop-directories");
        KnownFolder folder = KnownFolder.USER_START_MENU_CATEGORIES_LIST;
        // Three entries under Office, two of which share the Tools subfolder, so the folder files
        // are shared and must outlive the first delete.
        service.createFileShortcut(folder, "Office/Tools/Calc", params(), null);
        service.createFileShortcut(folder, "Office/Tools/Notes", params(), null);
        service.createFileShortcut(folder, "Office/Mail", params(), null);
        assertTrue(Files.exists(DATA_HOME.resolve("applications/e1c-Office-Tools-Calc.desktop")));
        // Each folder level gets a Type=Directory file named from the path so far, with Name set
        // to that level's last segment.
        assertEquals("[Desktop Entry]\nType=Directory\nName=Tools\n",
                Files.readString(directories.resolve("e1c-Office-Tools.directory")));
        // Desktop IDs that the menu lists under Applications, then Office, then Tools.
        assertEquals(List.of("e1c-Office-Tools-Calc.desktop", "e1c-Office-Tools-Notes.desktop"),
                filenames(menu, "Office", "Tools"));

        service.deleteFileShortcut(folder, "Office/Tools/Calc", null);
        assertEquals(List.of("e1c-Office-Tools-Notes.desktop"), filenames(menu, "Office", "Tools"));
        // Deleting the last Tools entry removes its .directory file while Office/Mail still keeps
        // the Office level.
        service.deleteFileShortcut(folder, "Office/Tools/Notes", null);
        assertFalse(Files.exists(directories.resolve("e1c-Office-Tools.directory")));
        assertEquals(List.of("e1c-Office-Mail.desktop"), filenames(menu, "Office"));
        // Empty because the XPath finds no Filename under Tools any more.
        assertEquals(List.of(), filenames(menu, "Office", "Tools"));
        service.deleteFileShortcut(folder, "Office/Mail", null);
        // The last entry takes the menu file and the Office .directory file with it.
        assertFalse(Files.exists(menu));
        assertFalse(Files.exists(directories.resolve("e1c-Office.directory")));
        assertFalse(Files.exists(DATA_HOME.resolve("applications/e1c-Office-Mail.desktop")));
    }

    @Test
    void uriSchemeIsRegisteredAddedToEntriesAndUnregistered() throws Exception {
        IOsUriSchemeService uriService = service.getOsUriSchemeService();
        // A plain registration writes e1c- plus the scheme as a .desktop file in the first shared
        // data folder.
        Path handler = DATA_DIR.resolve("applications/e1c-demo.desktop");
        // "%u" is passed into Exec exactly as given.
        uriService.registerUriScheme("demo", UriSchemeRegistrationParameters.builder()
                .setTargetFilePath("/usr/bin/env").setArgs("%u").build(), changes::add);
        assertEquals("[Desktop Entry]\nType=Application\nName=demo\nExec=/usr/bin/env %u\n"
                + "MimeType=x-scheme-handler/demo;\n", Files.readString(handler));
        // Registering for the COMMON_PROGRAMS entry "demo" hits the same e1c-demo.desktop file and
        // appends to its MimeType list instead of replacing it.
        uriService.registerUriSchemeForShortcut("other", KnownFolder.COMMON_PROGRAMS, "demo", null);
        assertTrue(Files.readString(handler).contains("MimeType=x-scheme-handler/demo;x-scheme-handler/other;\n"));
        // "oth" is a prefix of "other" but is still appended as its own entry, so the duplicate
        // check compares whole entries.
        uriService.registerUriSchemeForShortcut("oth", KnownFolder.COMMON_PROGRAMS, "demo", null);
        assertTrue(Files.readString(handler).contains("/demo;x-scheme-handler/other;x-scheme-handler/oth;\n"));
        // Unregistering deletes the whole file, even though other schemes are listed in it;
        // changes holds only these two messages because the shortcut calls passed null.
        uriService.unregisterUriScheme("demo", changes::add);
        assertFalse(Files.exists(handler));
        assertEquals(List.of("File " + handler + " created", "File " + handler + " deleted"), changes);

        // Start-menu entries accept a scheme too; it goes into the entry's file under the data
        // home.
        service.createFileShortcut(KnownFolder.USER_START_MENU_CATEGORIES_LIST, "Net/Browser", params(), null);
        uriService.registerUriSchemeForShortcut("web", KnownFolder.USER_START_MENU_CATEGORIES_LIST, "Net/Browser",
                null);
        assertTrue(Files.readString(DATA_HOME.resolve("applications/e1c-Net-Browser.desktop"))
                .endsWith("MimeType=x-scheme-handler/web;\n"));
        service.deleteFileShortcut(KnownFolder.USER_START_MENU_CATEGORIES_LIST, "Net/Browser", null);

        // A missing entry throws OsDesktopException instead of creating a file.
        assertThrows(OsDesktopException.class,
                () -> uriService.registerUriSchemeForShortcut("web", KnownFolder.USER_PROGRAMS, "Missing", null));
    }

    @Test
    void refusesUnsupportedFoldersAndEmptyArguments() {
        IOsUriSchemeService uriService = service.getOsUriSchemeService();
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> service.createFileShortcut(KnownFolder.COMMON_DESKTOP, "App", params(), null));
        // The message has the form "<folder> is not supported in Linux".
        assertEquals("COMMON_DESKTOP is not supported in Linux", e.getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> service.createFileShortcut(KnownFolder.USER_DESKTOP, "", params(), null));
        assertThrows(IllegalArgumentException.class, () -> uriService.registerUriScheme("",
                UriSchemeRegistrationParameters.builder().setTargetFilePath("/usr/bin/env").build(), null));
        // An empty builder leaves the target null, which registerUriScheme refuses.
        assertThrows(IllegalArgumentException.class,
                () -> uriService.registerUriScheme("x", UriSchemeRegistrationParameters.builder().build(), null));
        // Desktop and startup entries pass the folder check but carry no URI scheme.
        assertThrows(IllegalArgumentException.class,
                () -> uriService.registerUriSchemeForShortcut("x", KnownFolder.USER_DESKTOP, "App", null));
        // None of the refused calls left a handler file behind.
        assertFalse(Files.exists(DATA_DIR.resolve("applications/e1c-x.desktop")));
    }

    /**
     * The folder name is the assertion message, so a failure shows which folder broke.
     */
    private void assertCreatedAndDeleted(KnownFolder folder, Path dir) {
        service.createFileShortcut(folder, "Tools/My App", params(), null);
        assertTrue(Files.exists(dir.resolve("e1c-Tools-My App.desktop")), folder.toString());
        service.deleteFileShortcut(folder, "Tools/My App", null);
        assertFalse(Files.exists(dir.resolve("e1c-Tools-My App.desktop")), folder.toString());
    }

    private static FileShortcutCreationParameters params() {
        return FileShortcutCreationParameters.builder().setTargetFilePath("/usr/bin/env").build();
    }

    /**
     * The desktop file IDs that the .menu file shows under the given folders.
     */
    private static List<String> filenames(Path menu, String... folders) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turns off loading external DTDs, so a DOCTYPE in the menu file, if present, does not
        // make the parser fetch its DTD.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = factory.newDocumentBuilder().parse(menu.toFile());
        // Builds for example /Menu[Name='Applications']/Menu[Name='Office']/Menu[Name='Tools'],
        // then adds /Include/Filename.
        StringBuilder path = new StringBuilder("/Menu[Name='Applications']");
        for (String folder : folders) {
            path.append("/Menu[Name='").append(folder).append("']");
        }
        // A NODESET result is empty when the path matches nothing, so a missing submenu gives an
        // empty list instead of an error.
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate(path + "/Include/Filename", doc, XPathConstants.NODESET);
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            ret.add(nodes.item(i).getTextContent());
        }
        return ret;
    }
}
