/*
 * Validates arguments and routes Linux shortcut and URI scheme requests, by KnownFolder, to one of
 * two helpers: desktop takes the desktop and startup folders, and menu takes the program and
 * start-menu folders and all URI scheme entries. The object is also its own IOsUriSchemeService,
 * so both interfaces share these two helpers and no other state. Each public method checks its
 * arguments with Preconditions and then calls a private switch, so a bad argument fails with
 * IllegalArgumentException before either helper is called. Construction copies file.encoding into
 * sun.jnu.encoding before the helpers are built.
 */
package com._1c.chassis.os.desktop;

import com.e1c.annotations.Nullable;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.function.Consumer;

class LinuxDesktopService implements IOsDesktopService, IOsUriSchemeService {

    /**
     * The property that setSunJnuEncoding overwrites; FILE_ENCODING_PROPERTY below names the
     * property whose value it copies.
     */
    private static final String SUN_JNU_ENCODING_PROPERTY = "sun.jnu.encoding";
    private static final String FILE_ENCODING_PROPERTY = "file.encoding";

    /**
     * Handles USER_DESKTOP, USER_STARTUP and COMMON_STARTUP in both the create and the delete
     * switch.
     */
    private final LinuxDesktop desktop;
    /**
     * Handles the program and start-menu-categories folders, scheme program entries, and the
     * schemes added by registerUriSchemeForShortcut.
     */
    private final LinuxMenu menu;

    /**
     * The encoding property is set first, so it already holds its new value when the helpers are
     * built; both helpers share the same xdg and naming scheme instances.
     */
    LinuxDesktopService(XdgBaseDirectory xdg, IShortcutFileNamingScheme fileNamingScheme) {
        setSunJnuEncoding();
        this.desktop = new LinuxDesktop(xdg, fileNamingScheme);
        this.menu = new LinuxMenu(xdg, fileNamingScheme);
    }

    @Override
    public void createFileShortcut(KnownFolder knownFolder, String relativePath, Path targetFilePath,
            @Nullable String description, @Nullable Path iconPath, @Nullable String args, @Nullable Path workingDir,
            boolean runAsAdmin, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        // Rejects a null folder and any folder whose isSupportedInLinux is false.
        checkKnownFolderArg(knownFolder);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath), "relativePath must not be null or empty");
        Preconditions.checkArgument(targetFilePath != null, "targetFilePath must not be null");

        // Packs the loose arguments into a parameters object so both overloads reach the same
        // internal switch. The builder turns an empty description or args into null, while the
        // Path values are kept as given, without the normalize call that the String setters apply.
        FileShortcutCreationParameters.Builder builder = FileShortcutCreationParameters.builder();
        builder.setTargetFilePath(targetFilePath);
        builder.setDescription(description);
        builder.setIconPath(iconPath);
        builder.setArgs(args);
        builder.setWorkingDir(workingDir);
        builder.setRunAsAdmin(runAsAdmin);

        // build() requires a target path, which the check above already guarantees.
        createFileShortcutInternal(knownFolder, relativePath, builder.build(), sideEffectDescriptionConsumer);
    }

    @Override
    public void createFileShortcut(KnownFolder knownFolder, String relativePath, FileShortcutCreationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        checkKnownFolderArg(knownFolder);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath), "relativePath must not be null or empty");

        // params goes on as built; its own build() already required a target path.
        createFileShortcutInternal(knownFolder, relativePath, params, sideEffectDescriptionConsumer);
    }

    @Override
    public void deleteFileShortcut(KnownFolder knownFolder, String relativePath,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        checkKnownFolderArg(knownFolder);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(relativePath), "relativePath must not be null or empty");

        // Uses the same folder-to-helper mapping as createFileShortcutInternal, so a shortcut is
        // deleted through the helper that created it.
        switch (knownFolder) {
        case USER_DESKTOP:
            desktop.deleteUserShortcut(relativePath, sideEffectDescriptionConsumer);
            break;
        case USER_PROGRAMS:
            menu.deleteUserProgramEntry(relativePath, sideEffectDescriptionConsumer);
            break;
        case COMMON_PROGRAMS:
            menu.deleteCommonProgramEntry(relativePath, sideEffectDescriptionConsumer);
            break;
        case USER_STARTUP:
            desktop.deleteUserStartupShortcut(relativePath, sideEffectDescriptionConsumer);
            break;
        case COMMON_STARTUP:
            desktop.deleteCommonStartupShortcut(relativePath, sideEffectDescriptionConsumer);
            break;
        case USER_START_MENU_CATEGORIES_LIST:
            menu.deleteUserStartMenuCategorizedEntry(relativePath, sideEffectDescriptionConsumer);
            break;
        case COMMON_START_MENU_CATEGORIES_LIST:
            menu.deleteCommonStartMenuCategorizedEntry(relativePath, sideEffectDescriptionConsumer);
            break;
        // Reached only by a folder that passes isSupportedInLinux but has no case here.
        default:
            throw new IllegalArgumentException("Unsupported KnownFolder");
        }
    }

    @Override
    public IOsUriSchemeService getOsUriSchemeService() {
        // Returning this means scheme calls use the same desktop and menu helpers as the shortcut
        // calls.
        return this;
    }

    @Override
    public void registerUriScheme(String protocol, UriSchemeRegistrationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(protocol), "protocol must not be null or empty");
        Preconditions.checkArgument(params != null, "parameters must not be null");
        // Only the String target path is checked here; the rest of params goes to the menu helper
        // unchanged.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(params.getTargetFilePath()),
                "targetFilePath must not be null");

        registerUriSchemeInternal(protocol, params, sideEffectDescriptionConsumer);
    }

    @Override
    public void registerUriSchemeForShortcut(String protocol, KnownFolder knownFolder, String shortcutRelativePath,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(protocol), "protocol must not be null or empty");
        checkKnownFolderArg(knownFolder);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(shortcutRelativePath),
                "shortcutRelativePath must not be null or empty");

        // The internal switch handles only the four menu folders, so a desktop or startup folder
        // that passes checkKnownFolderArg still fails in its default branch.
        registerUriSchemeForShortcutInternal(protocol, knownFolder, shortcutRelativePath, sideEffectDescriptionConsumer);
    }

    @Override
    public void unregisterUriScheme(String protocol, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(protocol), "protocol must not be null or empty");

        // The protocol string is passed as the relative path of the common program entry to
        // delete.
        menu.deleteCommonProgramEntry(protocol, sideEffectDescriptionConsumer);
    }

    private void createFileShortcutInternal(KnownFolder knownFolder, String relativePath,
            FileShortcutCreationParameters params, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        switch (knownFolder) {
        case USER_DESKTOP:
            desktop.createUserShortcut(relativePath, params, sideEffectDescriptionConsumer);
            break;
        case USER_PROGRAMS:
            menu.createUserProgramEntry(relativePath, params, sideEffectDescriptionConsumer);
            break;
        case COMMON_PROGRAMS:
            menu.createCommonProgramEntry(relativePath, params, sideEffectDescriptionConsumer);
            break;
        case USER_STARTUP:
            desktop.createUserStartupShortcut(relativePath, params, sideEffectDescriptionConsumer);
            break;
        case COMMON_STARTUP:
            desktop.createCommonStartupShortcut(relativePath, params, sideEffectDescriptionConsumer);
            break;
        case USER_START_MENU_CATEGORIES_LIST:
            menu.createUserStartMenuCategorizedEntry(relativePath, params, sideEffectDescriptionConsumer);
            break;
        case COMMON_START_MENU_CATEGORIES_LIST:
            menu.createCommonStartMenuCategorizedEntry(relativePath, params, sideEffectDescriptionConsumer);
            break;
        default:
            throw new IllegalArgumentException("Unsupported KnownFolder");
        }
    }

    private void registerUriSchemeInternal(String protocol, UriSchemeRegistrationParameters params,
            @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        // A scheme registered without a shortcut becomes a common program entry built by the menu
        // helper.
        menu.createCommonUriSchemeProgramEntry(protocol, params, sideEffectDescriptionConsumer);
    }

    private void registerUriSchemeForShortcutInternal(String protocol, KnownFolder knownFolder,
            String shortcutRelativePath, @Nullable Consumer<String> sideEffectDescriptionConsumer) {
        // Adds the scheme to an existing entry found by the shortcut's relative path in the given
        // menu folder.
        switch (knownFolder) {
        case USER_PROGRAMS:
            menu.addUriSchemeForUserProgramEntry(shortcutRelativePath, protocol, sideEffectDescriptionConsumer);
            break;
        case COMMON_PROGRAMS:
            menu.addUriSchemeForCommonProgramEntry(shortcutRelativePath, protocol, sideEffectDescriptionConsumer);
            break;
        case USER_START_MENU_CATEGORIES_LIST:
            menu.addUriSchemeForUserStartMenuCategorizedEntry(shortcutRelativePath, protocol,
                    sideEffectDescriptionConsumer);
            break;
        case COMMON_START_MENU_CATEGORIES_LIST:
            menu.addUriSchemeForCommonStartMenuCategorizedEntry(shortcutRelativePath, protocol,
                    sideEffectDescriptionConsumer);
            break;
        default:
            throw new IllegalArgumentException("Unsupported KnownFolder");
        }
    }

    private void checkKnownFolderArg(KnownFolder folder) {
        Preconditions.checkArgument(folder != null, "folder must not be null");

        // Null is checked first because isSupportedInLinux is called on the folder itself.
        if (!folder.isSupportedInLinux()) {
            throw new IllegalArgumentException(folder + " is not supported in Linux");
        }
    }

    // Задаёт sun.jnu.encoding равным file.encoding.
    private void setSunJnuEncoding() {
        // doPrivileged lets the property write run with this class's permissions when a security
        // manager is active, regardless of the callers on the stack.
        AccessController.doPrivileged((PrivilegedAction<String>) () -> {
            String fileEncoding = System.getProperty(FILE_ENCODING_PROPERTY);
            // If file.encoding is unset, System.setProperty throws NullPointerException out of the
            // constructor; the change affects the whole JVM, not just this service.
            System.setProperty(SUN_JNU_ENCODING_PROPERTY, fileEncoding);
            return null;
        });
    }
}
