/*
 * Turns the OK and Cancel commands held in AppState into soft-key presses, and each press starts a
 * LevelLoader on a new thread. The first press reads microedition.platform once. On GX25 or GX15
 * it clears AppState.threadEnabled, so that press and every later one start nothing. The canvas
 * itself paints nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MainMenu extends BaseCanvas implements CommandListener {

    public static int softKey;

    /**
     * OK presses soft key okAction (2, right) and Cancel soft key cancelAction (1, left).
     */
    public final synchronized void commandAction(Command cmd, Displayable disp) {
        try {
            if (cmd == AppState.okCommand) {
                pressSoftKey(AppState.okAction);
            } else if (cmd == AppState.cancelCommand) {
                pressSoftKey(AppState.cancelAction);
            }
        } catch (Exception e) {
            // Failures are printed instead of rethrown, so they do not escape the command
            // listener.
            e.printStackTrace();
        }
    }

    public final void pressSoftKey(int key) {
        if (AppState.firstRun) {
            try {
                String p = System.getProperty("microedition.platform");
                if (p != null && (p.equals("GX25") || p.equals("GX15"))) {
                    AppState.threadEnabled = false;
                }
            } catch (Throwable e) {
            }
            AppState.firstRun = false;
        }
        if (AppState.threadEnabled) {
            // softKey is static, so each press overwrites the value before the loader is built
            // with it.
            softKey = key;
            LevelLoader loader = new LevelLoader(softKey);
            new Thread(loader).start();
        }
    }

    public final void paint(Graphics g) {
    }
}
