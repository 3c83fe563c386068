/*
 * Builds the text of freedesktop desktop entries for file shortcuts and URI scheme handlers,
 * derives the names of .desktop, .directory and .menu files, and writes, edits and deletes these
 * files through protected methods. writeDesktopFile joins the steps: create the folder, name the
 * file from the canonicalized relative path, build content whose Name is only the last path
 * element, then write it. appendEntryToFile and removeEntryFromFile edit ';'-terminated value
 * lists such as the MimeType line written for a scheme. I/O failures become OsDesktopException,
 * and each write that succeeds is described to an optional consumer.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Частичная реализация
 * <a href="http://www.freedesktop.org/wiki/Specifications/desktop-entry-spec">Desktop Entry Specification</a>.
 */
class LinuxFreedesktop {

    /**
     * The extensions are added after the naming scheme has produced the base name, so the scheme
     * never sees them.
     */
    private static final String EXT_DESKTOP = ".desktop";

    private static final String EXT_DIRECTORY = ".directory";

    private static final String EXT_MENU = ".menu";

    /**
     * Each of these characters becomes '-' in canonicalize; '/' is not among them and is kept.
     */
    private static final String FORBIDDEN_SYMBOLS = ".*?!~\"'";

    private static final String MIME_TYPE_PREFIX = "MimeType";

    /**
     * Joined with a protocol, for example foo, into the MIME value x-scheme-handler/foo.
     */
    private static final String URI_SCHEME_HANDLER_PREFIX = "x-scheme-handler/";

    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxFreedesktop.class);

    private final IShortcutFileNamingScheme fileNamingScheme;
    /**
     * Protected so subclasses can resolve base directories; the naming scheme is reached only
     * through the file-name methods below.
     */
    protected final XdgBaseDirectory xdg;

    protected LinuxFreedesktop(XdgBaseDirectory xdg, IShortcutFileNamingScheme fileNamingScheme) {
        this.xdg = xdg;
        this.fileNamingScheme = fileNamingScheme;
    }

    /**
     * Содержимое .desktop-файла ярлыка без дополнительных ключей.
     */
    @Nonnull
    protected String createDesktopFileContent(String shortcutName, FileShortcutCreationParameters params) {
        return createDesktopFileContent(shortcutName, params, Collections.emptyMap());
    }

    @Nonnull
    protected String createDesktopFileContent(String protocol, UriSchemeRegistrationParameters params) {
        return createDesktopFileContent(protocol, params, Collections.emptyMap());
    }

    @Nonnull
    protected String createDesktopFileContent(String shortcutName, FileShortcutCreationParameters params,
            Map<String, String> additionalParams) {
        // Key order is fixed: Type, Name, Exec, then Comment, Path and Icon when set, then the
        // extra keys. Example: target /opt/app/run with args -x and nothing else set gives
        // Exec=/opt/app/run -x and no Comment, Path or Icon line.
        StringBuilder buf = new StringBuilder();
        buf.append("[Desktop Entry]\n");
        buf.append("Type=Application\n");
        buf.append("Name=").append(shortcutName).append("\n");
        buf.append("Exec=").append(params.getTargetFilePath());
        // Args follow one space exactly as given, without quoting or escaping; null or empty args
        // leave Exec as the bare path.
        if (!Strings.isNullOrEmpty(params.getArgs())) {
            buf.append(' ').append(params.getArgs());
        }
        buf.append("\n");
        if (!Strings.isNullOrEmpty(params.getDescription())) {
            buf.append("Comment=").append(params.getDescription()).append("\n");
        }

        // Checked through the Path getter but written through the String getter, which returns
        // that Path's toString text.
        if (params.getWorkingDirPath() != null) {
            buf.append("Path=").append(params.getWorkingDirString()).append("\n");
        }
        if (params.getIconPath() != null) {
            buf.append("Icon=").append(params.getIconPathString()).append("\n");
        }

        // Extra keys follow in the map's iteration order and are not compared with the keys
        // already written.
        for (Map.Entry<String, String> ent : additionalParams.entrySet()) {
            buf.append(ent.getKey()).append('=').append(ent.getValue()).append('\n');
        }

        return buf.toString();
    }

    @Nonnull
    protected String createDesktopFileContent(String protocol, UriSchemeRegistrationParameters params,
            Map<String, String> additionalParams) {
        StringBuilder buf = new StringBuilder();
        buf.append("[Desktop Entry]\n");
        buf.append("Type=Application\n");

        // The protocol is used when params gives no name, so the entry always has a Name key.
        buf.append("Name=");
        //name key is required
        buf.append(Strings.isNullOrEmpty(params.getName()) ? protocol : params.getName());
        buf.append("\n");

        // Exec is built as for file shortcuts, but scheme entries get no Path key.
        buf.append("Exec=").append(params.getTargetFilePath());
        if (!Strings.isNullOrEmpty(params.getArgs())) {
            buf.append(' ').append(params.getArgs());
        }
        buf.append("\n");

        // For example, protocol "foo" gives "MimeType=x-scheme-handler/foo;". The ';' ends the list, as
        // appendEntryToFile and removeEntryFromFile expect.
        buf.append(MIME_TYPE_PREFIX).append('=').append(URI_SCHEME_HANDLER_PREFIX).append(protocol).append(";\n");

        if (!Strings.isNullOrEmpty(params.getDescription())) {
            buf.append("Comment=").append(params.getDescription()).append("\n");
        }

        if (params.getIconPath() != null) {
            buf.append("Icon=").append(params.getIconPathString()).append("\n");
        }

        for (Map.Entry<String, String> ent : additionalParams.entrySet()) {
            buf.append(ent.getKey()).append('=').append(ent.getValue()).append('\n');
        }

        return buf.toString();
    }

    @Nonnull
    protected String getMimeTypePrefix() {
        // Together with createUriSchemeHandlerEntry, lets callers rebuild the key and value of the
        // MimeType line that createDesktopFileContent writes, for use with appendEntryToFile or
        // removeEntryFromFile.
        return MIME_TYPE_PREFIX;
    }

    @Nonnull
    protected String createUriSchemeHandlerEntry(String protocol) {
        return URI_SCHEME_HANDLER_PREFIX + protocol;
    }

    protected String desktopFileName(String shortcutName) {
        // The whole relative path goes to the naming scheme after canonicalization. Example:
        // Tools/My App v1.2 becomes Tools/My App v1-2 before the scheme builds its name and
        // .desktop is appended.
        return fileNamingScheme.getDesktopFileName(canonicalize(shortcutName)) + EXT_DESKTOP;
    }

    protected String directoryFileName(String directoryName) {
        return fileNamingScheme.getDirectoryFileName(canonicalize(directoryName)) + EXT_DIRECTORY;
    }

    protected String menuFileName() {
        // No canonicalization here because no caller text is involved.
        return fileNamingScheme.getMenuFileName() + EXT_MENU;
    }

    /**
     * Имя ярлыка: последний элемент относительного пути, например {@code My App} для {@code Tools/My App}.
     */
    protected String shortcutName(String relativePath) {
        // With no '/', lastIndexOf gives -1 and the whole string is returned; a trailing '/' gives
        // an empty name.
        return relativePath.substring(relativePath.lastIndexOf('/') + 1);
    }

    /**
     * Запись .desktop-файла ярлыка в папку, которая создаётся при необходимости.
     */
    protected void writeDesktopFile(Path dir, String relativePath, FileShortcutCreationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        // The folder is created first; the file name comes from the full relative path, while the
        // Name key gets only its last element.
        ShortcutFileOperations.createDirectories(dir);
        Path file = dir.resolve(desktopFileName(relativePath));
        writeFile(file, createDesktopFileContent(shortcutName(relativePath), params), sideEffectDescriptionConsumer);
    }

    protected void deleteDesktopFile(Path dir, String relativePath,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        ShortcutFileOperations.delete(dir, dir.resolve(desktopFileName(relativePath)), sideEffectDescriptionConsumer);
    }

    protected void writeFile(Path filePath, String content, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        try {
            // Existence is checked before the write only to choose the message; Files.write with
            // no options creates the file or truncates an existing one.
            boolean overwrite = Files.exists(filePath);
            // Content is encoded as UTF-8 explicitly, whatever the platform default is.
            Files.write(filePath, content.getBytes(StandardCharsets.UTF_8));
            LOGGER.debug("File {} written.", filePath);
            if (sideEffectDescriptionConsumer != null) {
                sideEffectDescriptionConsumer.accept(overwrite
                        ? IMessagesList.Messages.fileOverwritten(filePath)
                        : IMessagesList.Messages.fileCreated(filePath));
            }
        } catch (IOException e) {
            // The consumer is called only after a successful write; an IOException skips it and is
            // wrapped with the path.
            throw new OsDesktopException(IMessagesList.Messages.cannotCreate(filePath.toString()), e);
        }
    }

    protected void appendEntryToFile(Path filePath, String property, String entry,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        try (Stream<String> fileLines = Files.lines(filePath)) {
            boolean prefixExists = false;
            // The whole file is read into memory; Files.lines decodes UTF-8, and the rewrite below
            // writes UTF-8 with a line separator after every line.
            List<String> lines = fileLines.collect(Collectors.toList());
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                // Only the first line containing the property text is edited. An entry already
                // among the ';'-separated values of that line is not added again.
                if (line.contains(property)) {
                    prefixExists = true;
                    // Example: line MimeType=x-scheme-handler/foo; with entry x-scheme-handler/bar
                    // becomes MimeType=x-scheme-handler/foo;x-scheme-handler/bar;, while entry
                    // x-scheme-handler/foo leaves it unchanged.
                    if (!Arrays.asList(line.substring(line.indexOf('=') + 1).split(";")).contains(entry)) {
                        lines.set(i, line + entry + ';');
                    }
                    break;
                }
            }
            if (!prefixExists) {
                // With no matching line, a new property line is added at the end of the file.
                lines.add(property + '=' + entry + ';');
            }

            // The file is rewritten and reported as overwritten even when the entry was already
            // present.
            Files.write(filePath, lines);
            LOGGER.debug("Added entry {} for property {} in file {}.", entry, property, filePath);
            if (sideEffectDescriptionConsumer != null) {
                sideEffectDescriptionConsumer.accept(IMessagesList.Messages.fileOverwritten(filePath));
            }

        } catch (IOException e) {
            throw new OsDesktopException(IMessagesList.Messages.cannotAppendContentToFile(filePath.toString()), e);
        }
    }

    protected void removeEntryFromFile(Path filePath, String entry,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        try (Stream<String> fileLines = Files.lines(filePath)) {
            // Each line containing the entry loses every occurrence of the entry plus ';', and any
            // line left ending in '=' is dropped. Example: MimeType=x-scheme-handler/foo; with
            // entry x-scheme-handler/foo becomes MimeType= and is removed, while a line that also
            // lists bar keeps MimeType=x-scheme-handler/bar;. Lines that already ended in '=' are
            // dropped too.
            List<String> filtered = fileLines.map((l) -> l.contains(entry) ? l.replace(entry + ';', "") : l)
                    .filter(l -> !l.endsWith("="))
                    .collect(Collectors.toList());
            // Written and reported even when no line changed.
            Files.write(filePath, filtered);
            LOGGER.debug("Removed entry {} from file {}.", entry, filePath);
            if (sideEffectDescriptionConsumer != null) {
                sideEffectDescriptionConsumer.accept(IMessagesList.Messages.fileOverwritten(filePath));
            }

        } catch (IOException e) {
            throw new OsDesktopException(IMessagesList.Messages.cannotRemoveLineFromFile(filePath.toString()), e);
        }
    }

    private String canonicalize(String relativePath) {
        int length = relativePath.length();
        StringBuilder ret = new StringBuilder(length);
        // Maps one character at a time, so the result keeps the input's length; for example
        // My?App! becomes My-App-.
        for (int i = 0; i < length; i++) {
            char c = relativePath.charAt(i);
            // точка используется в расширении .desktop, поэтому запрещённые символы заменяются на '-'
            if (FORBIDDEN_SYMBOLS.indexOf(c) >= 0) {
                c = '-';
            }
            ret.append(c);
        }
        return ret.toString();
    }
}
