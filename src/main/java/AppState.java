import javax.microedition.lcdui.Command;

/**
 * Global application state.
 */
public final class AppState {
    public static ScreenCanvas canvas;
    public static boolean threadEnabled = true;
    public static Command okCommand;
    public static Command cancelCommand;
    public static int okAction = 2;
    public static int cancelAction = 1;
    public static boolean firstRun;
    public static boolean debugFlag;

    static {
        // Loading this class constructs a MainMenu. firstRun starts true, so the first pressSoftKey
        // performs the platform check.
        new MainMenu();
        firstRun = true;
        debugFlag = false;
    }
}
