/*
 * Builds the library's fixed English texts from their arguments. Messages is an anonymous
 * implementation that overrides nothing, so every text comes from these defaults and callers reach
 * them as IMessagesList.Messages. One group describes a finished change and is handed to
 * side-effect consumers. The other group becomes OsDesktopException messages.
 */
package com._1c.chassis.os.desktop;

import java.nio.file.Path;

/**
 * Тексты сообщений библиотеки: описания изменений для потребителя и тексты ошибок.
 */
interface IMessagesList {

    /**
     * Список сообщений, которым пользуется библиотека.
     */
    IMessagesList Messages = new IMessagesList() {
    };

    default String fileCreated(Path file) {
        // The Path is joined through its toString, so a path /tmp/a gives "File /tmp/a created".
        return "File " + file + " created";
    }

    default String fileOverwritten(Path file) {
        return "File " + file + " overwritten";
    }

    default String fileDeleted(Path file) {
        return "File " + file + " deleted";
    }

    default String directoryDeleted(Path directory) {
        // ShortcutFileOperations.delete reports this once for each emptied folder it removes on
        // the way up.
        return "Empty directory " + directory + " deleted";
    }

    default String registryValueSet(String key, String attribute, String value) {
        // The key is read as relative to HKEY_CLASSES_ROOT. For key "myapp\shell\open\command",
        // attribute "" and value "x" the text is "Registry value
        // HKEY_CLASSES_ROOT\myapp\shell\open\command [] set to x". An empty attribute shows as
        // "[]".
        return "Registry value HKEY_CLASSES_ROOT\\" + key + " [" + attribute + "] set to " + value;
    }

    default String registryKeyDeleted(String key) {
        return "Registry key HKEY_CLASSES_ROOT\\" + key + " deleted";
    }

    default String cannotCreate(String path) {
        // These take the path as a String. createDirectories, readMenu and toXml pass a Path's
        // toString.
        return "Cannot create " + path;
    }

    default String cannotRead(String path) {
        return "Cannot read " + path;
    }

    default String cannotDelete(String path) {
        return "Cannot delete " + path;
    }

    default String cannotAppendContentToFile(String path) {
        return "Cannot append content to file " + path;
    }

    default String cannotRemoveLineFromFile(String path) {
        return "Cannot remove line from file " + path;
    }

    default String cannotLoadNativeLibrary(String library, String error) {
        // The error text follows a colon after the library name.
        return "Cannot load native library " + library + ": " + error;
    }

    default String cannotSetRegistryValue(String key, String attribute, String value, String error) {
        // Uses the same key and attribute layout as registryValueSet, with the error text added
        // after a colon.
        return "Cannot set registry value HKEY_CLASSES_ROOT\\" + key + " [" + attribute + "] to " + value + ": "
                + error;
    }

    default String cannotReadRegistryValue(String key, String attribute, String error) {
        return "Cannot read registry value HKEY_CLASSES_ROOT\\" + key + " [" + attribute + "]: " + error;
    }

    default String cannotRemoveRegistryKey(String key, String error) {
        return "Cannot remove registry key HKEY_CLASSES_ROOT\\" + key + ": " + error;
    }

    // Texts of the native library's errors; nativeErr is the native error's own text.

    default String cannotGetKnownFolder(String nativeErr) {
        // Each text in this group is a fixed lead, then ": ", then nativeErr. For example,
        // cannotInitCom("x") gives "Cannot initialize COM: x".
        return "Cannot get known folder path: " + nativeErr;
    }

    default String cannotInitCom(String nativeErr) {
        return "Cannot initialize COM: " + nativeErr;
    }

    default String cannotCreateIShellLinkInstance(String nativeErr) {
        return "Cannot create IShellLink instance: " + nativeErr;
    }

    default String cannotSetLinkPath(String nativeErr) {
        return "Cannot set shortcut target path: " + nativeErr;
    }

    default String cannotSetLinkDescr(String nativeErr) {
        return "Cannot set shortcut description: " + nativeErr;
    }

    default String cannotSetLinkArgs(String nativeErr) {
        return "Cannot set shortcut arguments: " + nativeErr;
    }

    default String cannotSetLinkWorkingDir(String nativeErr) {
        return "Cannot set shortcut working directory: " + nativeErr;
    }

    default String cannotSetLinkIconLocation(String nativeErr) {
        return "Cannot set shortcut icon location: " + nativeErr;
    }

    default String cannotQueryIPersistFileInterface(String nativeErr) {
        return "Cannot query IPersistFile interface: " + nativeErr;
    }

    default String cannotQueryIShellLinkDataListInterface(String nativeErr) {
        return "Cannot query IShellLinkDataList interface: " + nativeErr;
    }

    default String cannotSaveLink(String nativeErr) {
        return "Cannot save shortcut: " + nativeErr;
    }

    default String nativeCannotCreateRegistryKey(String nativeErr) {
        // Unlike the registry texts above, these name no key; only the native error text is added.
        return "Cannot create registry key: " + nativeErr;
    }

    default String nativeCannotSetRegistryValue(String nativeErr) {
        return "Cannot set registry value: " + nativeErr;
    }

    default String nativeCannotOpenRegistryKey(String nativeErr) {
        return "Cannot open registry key: " + nativeErr;
    }

    default String nativeCannotReadRegistryValue(String nativeErr) {
        return "Cannot read registry value: " + nativeErr;
    }

    default String nativeCannotAllocateMemory(String nativeErr) {
        return "Cannot allocate memory: " + nativeErr;
    }

    default String nativeCannotRemoveRegistryKey(String nativeErr) {
        return "Cannot remove registry key: " + nativeErr;
    }
}
