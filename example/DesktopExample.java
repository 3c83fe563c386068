/*
 * Creates or removes two things for one program: a desktop shortcut named by SHORTCUT and a
 * handler for the SCHEME URI scheme. The single argument is either the target program's path or
 * the literal --remove. Every change that the service reports is printed through
 * System.out::println.
 */
import com._1c.chassis.os.desktop.FileShortcutCreationParameters;
import com._1c.chassis.os.desktop.IOsDesktopService;
import com._1c.chassis.os.desktop.KnownFolder;
import com._1c.chassis.os.desktop.UriSchemeRegistrationParameters;

/**
 * Пример: ярлык на рабочем столе и обработчик схемы URI {@code demo} для программы, заданной в командной
 * строке; с аргументом {@code --remove} оба удаляются.
 */
public class DesktopExample {

    private static final String SHORTCUT = "Demo";
    private static final String SCHEME = "demo";

    public static void main(String[] args) {
        // Any argument count other than one ends the program with exit code 2 before a service is
        // made.
        if (args.length != 1) {
            System.err.println("Usage: DesktopExample <target program> | --remove");
            System.exit(2);
        }
        // The Linux service is always used, whichever OS runs the example.
        IOsDesktopService service = IOsDesktopService.createLinuxOsDesktopService();
        if ("--remove".equals(args[0])) {
            // Removal uses the same SHORTCUT and SCHEME constants as creation, so it finds what an
            // earlier run made. The return skips the creation path.
            service.deleteFileShortcut(KnownFolder.USER_DESKTOP, SHORTCUT, System.out::println);
            service.getOsUriSchemeService().unregisterUriScheme(SCHEME, System.out::println);
            return;
        }
        // The same args[0] is both the shortcut target and the program that handles the scheme.
        FileShortcutCreationParameters shortcut = FileShortcutCreationParameters.builder()
                .setTargetFilePath(args[0])
                .setDescription("Example shortcut")
                .build();
        // The shortcut is made before the scheme is registered. An exception from either call ends
        // main, and the steps after it are not run.
        service.createFileShortcut(KnownFolder.USER_DESKTOP, SHORTCUT, shortcut, System.out::println);
        UriSchemeRegistrationParameters scheme = UriSchemeRegistrationParameters.builder()
                .setTargetFilePath(args[0])
                .setName("Demo link handler")
                // The handler gets the URI as its argument.
                .setArgs("%u")
                .build();
        service.getOsUriSchemeService().registerUriScheme(SCHEME, scheme, System.out::println);
    }
}
