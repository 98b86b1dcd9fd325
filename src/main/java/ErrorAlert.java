/*
 * Shows an error alert that stays until the user picks Exit. Exit then shuts down the given
 * LexMIDlet by calling destroyApp(true) and then notifyDestroyed.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ErrorAlert extends Alert implements CommandListener {

    public LexMIDlet midlet;
    public Command exitCommand;

    public ErrorAlert(LexMIDlet m, String title, String msg) {
        super(title);
        this.exitCommand = new Command("Exit", Command.EXIT, 1);
        this.midlet = m;
        setCommandListener(this);
        addCommand(this.exitCommand);
        setString(msg);
        setType(AlertType.ERROR);
        // The alert stays until the user picks Exit.
        setTimeout(FOREVER);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.exitCommand) {
            // destroyApp is called first because MIDP does not call destroyApp itself after a
            // MIDlet calls notifyDestroyed.
            this.midlet.destroyApp(true);
            this.midlet.notifyDestroyed();
        }
    }
}
