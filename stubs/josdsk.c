/*
 * Stand-in for the native library josdsk. On Windows, josdsk calls the shell (known folders, .lnk files
 * through IShellLink) and the registry (HKEY_CLASSES_ROOT). These machines have no Windows, so this Linux
 * build of the five natives of WindowsDesktopService does the same work on plain files under the folder
 * that the environment variable JOSDSK_ROOT names:
 *   - the known folder with a GUID is <root>/<GUID>, e.g. <root>/A77F5D77-2E2B-44C3-A6A2-ABA601054A51;
 *   - a shortcut is a text file with one "Key=value" line for each field it is given;
 *   - the key HKEY_CLASSES_ROOT\a\b is the folder <root>/HKEY_CLASSES_ROOT/a/b, and each of its values
 *     a file there named after the value ("@" for the default value, whose name is empty).
 * Errors are thrown as OsDesktopException with the texts of WindowsDesktopService's message factories,
 * as the real library does.
 */
#define _XOPEN_SOURCE 700

#include <jni.h>
#include <errno.h>
#include <ftw.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define EXCEPTION_CLASS "com/_1c/chassis/os/desktop/OsDesktopException"
#define ROOT_VARIABLE "JOSDSK_ROOT"
#define PATH_SIZE 4096

/* Throws OsDesktopException with the text that the message factory of cls made of detail. */
static void throwError(JNIEnv *env, jclass cls, const char *factory, const char *detail)
{
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, factory, "(Ljava/lang/String;)Ljava/lang/String;");
	if (mid == NULL)
		return;
	jstring text = (jstring) (*env)->CallStaticObjectMethod(env, cls, mid, (*env)->NewStringUTF(env, detail));
	if ((*env)->ExceptionCheck(env))
		return;
	const char *msg = (*env)->GetStringUTFChars(env, text, NULL);
	(*env)->ThrowNew(env, (*env)->FindClass(env, EXCEPTION_CLASS), msg);
	(*env)->ReleaseStringUTFChars(env, text, msg);
}

/* Throws the error of the last failed call on path. */
static void throwErrno(JNIEnv *env, jclass cls, const char *factory, const char *path)
{
	char detail[PATH_SIZE + 256];
	snprintf(detail, sizeof detail, "%s: %s", path, strerror(errno));
	throwError(env, cls, factory, detail);
}

static const char *getRoot(void)
{
	const char *root = getenv(ROOT_VARIABLE);
	return (root != NULL && *root != '\0') ? root : NULL;
}

/* A copy of a Java string that the caller frees, or NULL for null. */
static char *copyString(JNIEnv *env, jstring str)
{
	if (str == NULL)
		return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
	char *ret = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, str, chars);
	return ret;
}

JNIEXPORT jstring JNICALL Java_com__11c_chassis_os_desktop_WindowsDesktopService_getKnownFolderPath0(
		JNIEnv *env, jclass cls, jlong hi, jlong low)
{
	const char *root = getRoot();
	if (root == NULL) {
		throwError(env, cls, "cannotGetKnownFolder", ROOT_VARIABLE " is not set");
		return NULL;
	}
	unsigned long long h = (unsigned long long) hi;
	unsigned long long l = (unsigned long long) low;
	char path[PATH_SIZE];
	snprintf(path, sizeof path, "%s/%08llX-%04llX-%04llX-%04llX-%012llX", root, h >> 32, (h >> 16) & 0xFFFF,
			h & 0xFFFF, l >> 48, l & 0xFFFFFFFFFFFFULL);
	return (*env)->NewStringUTF(env, path);
}

static void writeField(JNIEnv *env, FILE *file, const char *name, jstring value)
{
	char *str = copyString(env, value);
	if (str != NULL)
		fprintf(file, "%s=%s\n", name, str);
	free(str);
}

JNIEXPORT void JNICALL Java_com__11c_chassis_os_desktop_WindowsDesktopService_createShortcut0(
		JNIEnv *env, jclass cls, jstring shortcutFilePath, jstring targetFilePath, jstring description,
		jstring args, jstring workingDir, jstring iconPath, jboolean ignoreExisting, jboolean runAsAdmin)
{
	// WindowsDesktopService always passes ignoreExisting as false, and an existing file is overwritten.
	(void) ignoreExisting;
	char *path = copyString(env, shortcutFilePath);
	FILE *file = fopen(path, "w");
	if (file == NULL) {
		throwErrno(env, cls, "cannotSaveLink", path);
		free(path);
		return;
	}
	writeField(env, file, "Target", targetFilePath);
	writeField(env, file, "Description", description);
	writeField(env, file, "Arguments", args);
	writeField(env, file, "WorkingDirectory", workingDir);
	writeField(env, file, "IconLocation", iconPath);
	fprintf(file, "RunAsAdmin=%s\n", runAsAdmin ? "true" : "false");
	if (fclose(file) != 0)
		throwErrno(env, cls, "cannotSaveLink", path);
	free(path);
}

/*
 * The folder of a key, or with an attribute the file of that value. Returns 0, or -1 when the root is not
 * set, with errno set.
 */
static int registryPath(JNIEnv *env, char *buf, jstring key, jstring attribute)
{
	const char *root = getRoot();
	if (root == NULL) {
		errno = ENOENT;
		snprintf(buf, PATH_SIZE, "%s", ROOT_VARIABLE);
		return -1;
	}
	char *keyStr = copyString(env, key);
	size_t start = strlen(root);
	snprintf(buf, PATH_SIZE, "%s/HKEY_CLASSES_ROOT/%s", root, keyStr);
	free(keyStr);
	for (char *p = buf + start; *p != '\0'; p++) {
		if (*p == '\\')
			*p = '/';
	}
	if (attribute != NULL) {
		char *attributeStr = copyString(env, attribute);
		size_t len = strlen(buf);
		snprintf(buf + len, PATH_SIZE - len, "/%s", *attributeStr != '\0' ? attributeStr : "@");
		free(attributeStr);
	}
	return 0;
}

static int isDirectory(const char *path)
{
	struct stat st;
	if (stat(path, &st) != 0)
		return 0;
	if (!S_ISDIR(st.st_mode)) {
		errno = ENOTDIR;
		return 0;
	}
	return 1;
}

/* mkdir -p */
static int createDirectories(char *path)
{
	for (char *p = path + 1; ; p++) {
		if (*p == '/' || *p == '\0') {
			char c = *p;
			*p = '\0';
			int failed = mkdir(path, 0755) != 0 && errno != EEXIST;
			*p = c;
			if (failed)
				return -1;
			if (c == '\0')
				return 0;
		}
	}
}

JNIEXPORT void JNICALL Java_com__11c_chassis_os_desktop_WindowsDesktopService_setRegClassesRootValue0(
		JNIEnv *env, jclass cls, jstring key, jstring attribute, jstring value)
{
	char dir[PATH_SIZE];
	char path[PATH_SIZE];
	if (registryPath(env, dir, key, NULL) != 0 || createDirectories(dir) != 0) {
		throwErrno(env, cls, "nativeCannotCreateRegistryKey", dir);
		return;
	}
	registryPath(env, path, key, attribute);
	FILE *file = fopen(path, "w");
	if (file == NULL) {
		throwErrno(env, cls, "nativeCannotSetRegistryValue", path);
		return;
	}
	char *valueStr = copyString(env, value);
	int failed = fputs(valueStr, file) < 0;
	free(valueStr);
	if (fclose(file) != 0 || failed)
		throwErrno(env, cls, "nativeCannotSetRegistryValue", path);
}

JNIEXPORT jstring JNICALL Java_com__11c_chassis_os_desktop_WindowsDesktopService_getRegClassesRootValue0(
		JNIEnv *env, jclass cls, jstring key, jstring attribute)
{
	char dir[PATH_SIZE];
	char path[PATH_SIZE];
	if (registryPath(env, dir, key, NULL) != 0 || !isDirectory(dir)) {
		throwErrno(env, cls, "nativeCannotOpenRegistryKey", dir);
		return NULL;
	}
	registryPath(env, path, key, attribute);
	FILE *file = fopen(path, "r");
	if (file == NULL) {
		throwErrno(env, cls, "nativeCannotReadRegistryValue", path);
		return NULL;
	}
	char value[PATH_SIZE];
	size_t len = fread(value, 1, sizeof value - 1, file);
	fclose(file);
	value[len] = '\0';
	return (*env)->NewStringUTF(env, value);
}

static int removeEntry(const char *path, const struct stat *st, int type, struct FTW *ftw)
{
	return remove(path);
}

JNIEXPORT void JNICALL Java_com__11c_chassis_os_desktop_WindowsDesktopService_deleteRegClassesRootKey0(
		JNIEnv *env, jclass cls, jstring key)
{
	char dir[PATH_SIZE];
	if (registryPath(env, dir, key, NULL) != 0 || !isDirectory(dir)) {
		throwErrno(env, cls, "nativeCannotOpenRegistryKey", dir);
		return;
	}
	// Subkeys and values go first, the key's own folder last.
	if (nftw(dir, removeEntry, 16, FTW_DEPTH | FTW_PHYS) != 0)
		throwErrno(env, cls, "nativeCannotRemoveRegistryKey", dir);
}
