/*
 * Checks through the public builders alone how shortcut and URI-scheme parameters normalize paths,
 * turn empty strings into null and treat a missing or empty target.
 */
package com._1c.chassis.os.desktop.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com._1c.chassis.os.desktop.FileShortcutCreationParameters;
import com._1c.chassis.os.desktop.UriSchemeRegistrationParameters;

import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The builders' rules, from another package.
 */
class ParametersTest {

    @Test
    void shortcutParametersFollowTheBuilderRules() {
        // Paths carry "." and ".." segments, so the expected values prove normalization:
        // "/opt/./app/../app/run" becomes "/opt/app/run".
        FileShortcutCreationParameters params = FileShortcutCreationParameters.builder()
                .setTargetFilePath("/opt/./app/../app/run").setDescription("").setArgs("").setIconPath("")
                .setWorkingDir("/opt/app/./bin").build();
        assertEquals("/opt/app/run", params.getTargetFilePath());
        // Empty strings come back as null rather than as empty text.
        assertNull(params.getDescription());
        assertNull(params.getArgs());
        assertNull(params.getIconPath());
        assertEquals(Paths.get("/opt/app/bin"), params.getWorkingDirPath());

        // With no target, build() fails; an empty target already fails in the setter.
        assertThrows(IllegalArgumentException.class, () -> FileShortcutCreationParameters.builder().build());
        assertThrows(IllegalArgumentException.class,
                () -> FileShortcutCreationParameters.builder().setTargetFilePath(""));
    }

    @Test
    void uriSchemeParametersLeaveTheTargetCheckToTheServices() {
        // Unlike the shortcut builder, build() succeeds with no target at all.
        UriSchemeRegistrationParameters params = UriSchemeRegistrationParameters.builder().setName("")
                .setDescription("").setArgs("").setIconPath("/icons/./app.png").build();
        assertNull(params.getTargetFilePath());
        assertNull(params.getName());
        assertNull(params.getDescription());
        assertNull(params.getArgs());
        assertEquals("/icons/app.png", params.getIconPathString());
        // A target that is set is still normalized.
        assertEquals("/opt/app/run", UriSchemeRegistrationParameters.builder().setTargetFilePath("/opt/app/./run")
                .build().getTargetFilePath());
    }
}
