/*
 * Keeps program entries in the applications folders. For categorized entries it also keeps the
 * nested Menu nodes of a merged menu file and the matching .directory files. Each pair of user and
 * common methods differs only in which xdg data and config directories it hands to one private
 * worker. Creating a categorized entry writes the .desktop file, then a .directory file and a Menu
 * node for each folder, then a Filename in the deepest Menu, then the XML. Deleting walks the same
 * Menu path, removes that Filename and prunes the folders that no longer hold any entry. URI
 * scheme methods either write a .desktop file named after the scheme, or pass an existing entry's
 * file with a handler entry to appendEntryToFile.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Записи в списке программ, папки меню приложений по
 * <a href="https://specifications.freedesktop.org/menu-spec/latest/">Desktop Menu Specification</a> и
 * обработчики схем URI.
 */
class LinuxMenu extends LinuxFreedesktop {

    /**
     * These are subfolder names. menuFile joins MENUS and APPLICATIONS_MERGED under a config
     * directory.
     */
    private static final String APPLICATIONS = "applications";
    private static final String DESKTOP_DIRECTORIES = "desktop-directories";
    private static final String MENUS = "menus";
    private static final String APPLICATIONS_MERGED = "applications-merged";

    /**
     * Element names of the menu XML. children and getElementsByTagName match them exactly.
     */
    private static final String MENU = "Menu";
    private static final String NAME = "Name";
    private static final String DIRECTORY = "Directory";
    private static final String INCLUDE = "Include";
    private static final String FILENAME = "Filename";
    /**
     * A file in applications-merged is merged into the root menu, which is named Applications.
     */
    private static final String ROOT_MENU_NAME = "Applications";
    /**
     * toXml writes these into the DOCTYPE, so even a menu built from scratch names the spec's DTD.
     */
    private static final String MENU_DTD_PUBLIC_ID = "-//freedesktop//DTD Menu 1.0//EN";
    private static final String MENU_DTD_SYSTEM_ID = "http://www.freedesktop.org/standards/menu-spec/1.0/menu.dtd";

    LinuxMenu(XdgBaseDirectory xdg, IShortcutFileNamingScheme fileNamingScheme) {
        super(xdg, fileNamingScheme);
    }

    void createUserProgramEntry(String relativePath, FileShortcutCreationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        // The user variant uses getDataHome and the common one uses getFirstDataDir. The matching
        // delete methods resolve the same folders, so they find what these write.
        writeDesktopFile(applicationsDir(xdg.getDataHome()), relativePath, params, sideEffectDescriptionConsumer);
    }

    void createCommonProgramEntry(String relativePath, FileShortcutCreationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        writeDesktopFile(applicationsDir(xdg.getFirstDataDir()), relativePath, params, sideEffectDescriptionConsumer);
    }

    void deleteUserProgramEntry(String relativePath, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        deleteDesktopFile(applicationsDir(xdg.getDataHome()), relativePath, sideEffectDescriptionConsumer);
    }

    void deleteCommonProgramEntry(String relativePath, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        deleteDesktopFile(applicationsDir(xdg.getFirstDataDir()), relativePath, sideEffectDescriptionConsumer);
    }

    void createUserStartMenuCategorizedEntry(String relativePath, FileShortcutCreationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        // The user variant pairs the data home with the config home, and the common one pairs the
        // first data and config directories. This keeps an entry's .desktop file, .directory files
        // and menu file in one scope.
        createCategorizedEntry(xdg.getDataHome(), xdg.getConfigHome(), relativePath, params,
                sideEffectDescriptionConsumer);
    }

    void createCommonStartMenuCategorizedEntry(String relativePath, FileShortcutCreationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        createCategorizedEntry(xdg.getFirstDataDir(), xdg.getFirstConfigDir(), relativePath, params,
                sideEffectDescriptionConsumer);
    }

    void deleteUserStartMenuCategorizedEntry(String relativePath,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        deleteCategorizedEntry(xdg.getDataHome(), xdg.getConfigHome(), relativePath, sideEffectDescriptionConsumer);
    }

    void deleteCommonStartMenuCategorizedEntry(String relativePath,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        deleteCategorizedEntry(xdg.getFirstDataDir(), xdg.getFirstConfigDir(), relativePath,
                sideEffectDescriptionConsumer);
    }

    void createCommonUriSchemeProgramEntry(String protocol, UriSchemeRegistrationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        // The entry lies where deleteCommonProgramEntry(protocol) looks for it.
        Path dir = applicationsDir(xdg.getFirstDataDir());
        // The applications folder may not exist yet. The file name comes from the protocol, not
        // from a relative path.
        ShortcutFileOperations.createDirectories(dir);
        writeFile(dir.resolve(desktopFileName(protocol)), createDesktopFileContent(protocol, params),
                sideEffectDescriptionConsumer);
    }

    void addUriSchemeForUserProgramEntry(String relativePath, String protocol,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        addUriScheme(xdg.getDataHome(), relativePath, protocol, sideEffectDescriptionConsumer);
    }

    void addUriSchemeForCommonProgramEntry(String relativePath, String protocol,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        addUriScheme(xdg.getFirstDataDir(), relativePath, protocol, sideEffectDescriptionConsumer);
    }

    void addUriSchemeForUserStartMenuCategorizedEntry(String relativePath, String protocol,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        addUriScheme(xdg.getDataHome(), relativePath, protocol, sideEffectDescriptionConsumer);
    }

    void addUriSchemeForCommonStartMenuCategorizedEntry(String relativePath, String protocol,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        addUriScheme(xdg.getFirstDataDir(), relativePath, protocol, sideEffectDescriptionConsumer);
    }

    private void addUriScheme(Path dataDir, String relativePath, String protocol,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        // A categorized entry's .desktop file lies beside the program entries, so both share this path.
        // A missing entry fails in appendEntryToFile with OsDesktopException.
        appendEntryToFile(applicationsDir(dataDir).resolve(desktopFileName(relativePath)), getMimeTypePrefix(),
                createUriSchemeHandlerEntry(protocol), sideEffectDescriptionConsumer);
    }

    private void createCategorizedEntry(Path dataDir, Path configDir, String relativePath,
            FileShortcutCreationParameters params, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        // The .desktop file is written first. If a later step throws, the file stays without a
        // menu entry.
        writeDesktopFile(applicationsDir(dataDir), relativePath, params, sideEffectDescriptionConsumer);

        Path directoriesDir = dataDir.resolve(DESKTOP_DIRECTORIES);
        // The folder is made up front, since every folder of the path gets a .directory file here.
        ShortcutFileOperations.createDirectories(directoriesDir);
        Path menuFile = menuFile(configDir);
        // When the file is absent, readMenu returns a fresh root Menu named Applications, so the
        // walk always starts at a root.
        Document doc = readMenu(menuFile);
        Element menu = doc.getDocumentElement();
        // For "Office/Tools/Calc" the loop runs twice. At i = 0 the .directory name comes from
        // "Office"; at i = 1 it comes from "Office/Tools". Each file holds only its last folder as
        // Name. A path with no '/' gives no folders, so the Filename goes straight into the root
        // Menu.
        List<String> folders = folders(relativePath);
        for (int i = 0; i < folders.size(); i++) {
            String folder = folders.get(i);
            String directoryFile = directoryFileName(String.join("/", folders.subList(0, i + 1)));
            // The .directory file is written on every call, even for a folder whose Menu already
            // exists.
            writeFile(directoriesDir.resolve(directoryFile),
                    "[Desktop Entry]\nType=Directory\nName=" + folder + "\n", sideEffectDescriptionConsumer);
            // An existing Menu with the same Name is reused, so entries that share a folder share
            // one Menu node. A new Menu gets Name first, then Directory.
            Element submenu = findSubmenu(menu, folder);
            if (submenu == null) {
                submenu = appendChild(menu, MENU, null);
                appendChild(submenu, NAME, folder);
                appendChild(submenu, DIRECTORY, directoryFile);
            }
            // Descends, so the next folder is looked up inside this one.
            menu = submenu;
        }

        // The desktop file ID is the file's name, as the file lies right in the applications folder.
        String desktopFileId = desktopFileName(relativePath);
        // The Filename is added only once. Repeating the call with the same path adds no second
        // Filename.
        if (findFilename(menu, desktopFileId) == null) {
            List<Element> includes = children(menu, INCLUDE);
            // Filenames go into the first Include of this Menu. An Include is made only when none
            // exists.
            Element include = includes.isEmpty() ? appendChild(menu, INCLUDE, null) : includes.get(0);
            appendChild(include, FILENAME, desktopFileId);
        }
        // The menus/applications-merged folder may be missing on first use.
        ShortcutFileOperations.createDirectories(menuFile.getParent());
        writeFile(menuFile, toXml(doc, menuFile), sideEffectDescriptionConsumer);
    }

    private void deleteCategorizedEntry(Path dataDir, Path configDir, String relativePath,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        // The .desktop file is deleted before any check of the menu, so every early return below
        // still leaves it gone.
        deleteDesktopFile(applicationsDir(dataDir), relativePath, sideEffectDescriptionConsumer);

        Path menuFile = menuFile(configDir);
        // No menu file means there is nothing in it to undo.
        if (!Files.exists(menuFile)) {
            return;
        }
        Document doc = readMenu(menuFile);
        // The menu nodes from the root down to the entry's own folder.
        List<Element> menus = new ArrayList<>();
        menus.add(doc.getDocumentElement());
        List<String> folders = folders(relativePath);
        for (String folder : folders) {
            Element submenu = findSubmenu(menus.get(menus.size() - 1), folder);
            // If a folder is missing from the menu, the entry was never added under this path, and
            // the file is left untouched.
            if (submenu == null) {
                return;
            }
            menus.add(submenu);
        }
        // The Filename is searched only in the deepest folder's Menu, under the same id that
        // createCategorizedEntry wrote.
        Element filename = findFilename(menus.get(menus.size() - 1), desktopFileName(relativePath));
        if (filename == null) {
            return;
        }
        // The parent is the Include that holds the Filename. An Include left empty stays in its
        // Menu.
        filename.getParentNode().removeChild(filename);

        // Folders that no entry uses any more go, deepest first, with their .directory files.
        Path directoriesDir = dataDir.resolve(DESKTOP_DIRECTORIES);
        // menus.get(i) is the Menu of folders[i - 1]. The loop stops at the first folder that
        // still holds a Filename anywhere below it, so its ancestors stay too. For
        // "Office/Tools/Calc", when Calc is the last entry, i = 2 removes Tools and its .directory
        // file, and i = 1 removes Office.
        for (int i = folders.size(); i > 0 && isUnused(menus.get(i)); i--) {
            menus.get(i - 1).removeChild(menus.get(i));
            // directoriesDir is passed as the known folder, so only the .directory file is deleted
            // and the folder itself stays.
            ShortcutFileOperations.delete(directoriesDir,
                    directoriesDir.resolve(directoryFileName(String.join("/", folders.subList(0, i)))),
                    sideEffectDescriptionConsumer);
        }
        // A root with no Filename left holds nothing but its Name, so the file is deleted instead
        // of written back. Its parent is passed as the known folder, so the menus folders stay.
        if (isUnused(doc.getDocumentElement())) {
            ShortcutFileOperations.delete(menuFile.getParent(), menuFile, sideEffectDescriptionConsumer);
        } else {
            writeFile(menuFile, toXml(doc, menuFile), sideEffectDescriptionConsumer);
        }
    }

    private static Path applicationsDir(Path dataDir) {
        return dataDir.resolve(APPLICATIONS);
    }

    private Path menuFile(Path configDir) {
        return configDir.resolve(MENUS).resolve(APPLICATIONS_MERGED).resolve(menuFileName());
    }

    /**
     * "Office/Tools/Calc" gives [Office, Tools].
     */
    private static List<String> folders(String relativePath) {
        // A path without '/' gives a single part and so an empty list. The result is a view over
        // the split array.
        List<String> parts = Arrays.asList(relativePath.split("/"));
        return parts.subList(0, parts.size() - 1);
    }

    private static Document readMenu(Path menuFile) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The DOCTYPE names the spec's DTD by URL; it is not fetched.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // setFeature above throws ParserConfigurationException on a factory that lacks the
            // feature. That ends in the same cannotRead error as a parse failure.
            DocumentBuilder builder = factory.newDocumentBuilder();
            // A missing file is not an error. An in-memory root is returned, and it reaches disk
            // only if the caller writes it.
            if (!Files.exists(menuFile)) {
                Document doc = builder.newDocument();
                Element root = doc.createElement(MENU);
                doc.appendChild(root);
                appendChild(root, NAME, ROOT_MENU_NAME);
                return doc;
            }
            Document doc = builder.parse(menuFile.toFile());
            // Indentation from the previous write is dropped before the document is edited.
            removeWhitespace(doc.getDocumentElement());
            return doc;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Parse, configuration and I/O failures all become OsDesktopException with the file's
            // path.
            throw new OsDesktopException(IMessagesList.Messages.cannotRead(menuFile.toString()), e);
        }
    }

    private static String toXml(Document doc, Path menuFile) {
        try {
            // A new transformer is made on each call. INDENT turns indentation on, and the
            // namespaced indent-amount property asks for two spaces per level.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            // Both DOCTYPE ids are written on every save, whether the document was parsed or built
            // here.
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, MENU_DTD_PUBLIC_ID);
            transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, MENU_DTD_SYSTEM_ID);
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            // A serialization failure is reported as cannotCreate for the menu file.
            throw new OsDesktopException(IMessagesList.Messages.cannotCreate(menuFile.toString()), e);
        }
    }

    /**
     * The indentation read back would be indented again on writing, so it is dropped.
     */
    private static void removeWhitespace(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // next is read before any removal, because a removed node no longer has siblings.
            Node next = child.getNextSibling();
            // Only all-blank text nodes are removed. Text with content, such as a Name, is kept,
            // and every other node is searched recursively.
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty()) {
                node.removeChild(child);
            } else {
                removeWhitespace(child);
            }
            child = next;
        }
    }

    private static boolean isUnused(Element menu) {
        // getElementsByTagName searches all descendants, so a Menu counts as used while any nested
        // Menu still holds a Filename.
        return menu.getElementsByTagName(FILENAME).getLength() == 0;
    }

    @Nullable
    private static Element findSubmenu(Element menu, String name) {
        // Only direct child Menus are compared, by the text of their Name elements, and the first
        // match wins.
        for (Element submenu : children(menu, MENU)) {
            for (Element submenuName : children(submenu, NAME)) {
                if (name.equals(submenuName.getTextContent())) {
                    return submenu;
                }
            }
        }
        return null;
    }

    @Nullable
    private static Element findFilename(Element menu, String desktopFileId) {
        // The id is searched in every direct Include, not only the first one that
        // createCategorizedEntry adds to.
        for (Element include : children(menu, INCLUDE)) {
            for (Element filename : children(include, FILENAME)) {
                if (desktopFileId.equals(filename.getTextContent())) {
                    return filename;
                }
            }
        }
        return null;
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> ret = new ArrayList<>();
        // Unlike getElementsByTagName, this returns only direct children in document order, so
        // lookups never reach into nested folders.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && tagName.equals(child.getNodeName())) {
                ret.add((Element) child);
            }
        }
        return ret;
    }

    private static Element appendChild(Element parent, String tagName, @Nullable String text) {
        Element child = parent.getOwnerDocument().createElement(tagName);
        // A null text leaves the element empty, as for the Menu and Include containers. The child
        // always goes last among its siblings.
        if (text != null) {
            child.setTextContent(text);
        }
        parent.appendChild(child);
        return child;
    }
}
