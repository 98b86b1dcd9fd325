import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

public class LexMIDlet extends MIDlet {

	public static LexMIDlet instance;
	public static GameScreen engine;
	public static boolean canContinue = true;
	public ErrorAlert licenseScreen = null;
	public static boolean jumpMrcOn = false;// See assignment in constructor.

	/**
	 * A flag marking whether this MIDlet has been started.
	 */
	public boolean started = false;

	/**
	 * Registers the MIDlet instance, creates the game screen and reads the
	 * Jump-MRC application property.
	 */
	public LexMIDlet() {
		instance = this;
		engine = new GameScreen();
		String jump = getAppProperty("Jump-MRC");
		// Only the exact values "On" and "ON" turn validation on; any other value or a missing
		// property leaves it off.
		jumpMrcOn = (jump != null && (jump.equals("On") || jump.equals("ON")));
	}

	/**
	 * Runs the license validation when Jump-MRC is on, then starts the game.
	 */
	public final void validateLicense() {
		// Do license validation first if it isn't switched off.
		if (jumpMrcOn) {
			try {
				LicenseChecker checker = new LicenseChecker(this, true);
				checker.check(true);
				byte state = checker.state;
				// States 0 and -1 let the game start; every other state shows the error screen.
				if (state != 0 && state != -1) {
					showLicenseError(licenseStateText(state));
				}
			} catch (Exception ex) {
				showLicenseError("Validation Exception:\\n" + ex.getMessage());
			}
			// Only showLicenseError clears canContinue, so both a bad state and a thrown check
			// stop here.
			if (!canContinue) { // Stop here if validation failed.
				return;
			}
			jumpMrcOn = false;// Toggle for further calls.
		}
		engine.startGame();
	}

	public final void pauseApp() {
	}

	/**
	 * Stops the engine.
	 */
	public final void destroyApp(boolean unconditional) {
		engine.stopRunning();
	}

	public final String licenseStateText(byte state) {
		String message = null;
		switch (state) {
		case 3:
			message = "License Expired";
			break;
		case 2:
			message = "License Revoked";
			break;
		case 1:
			message = "License Cancelled";
			break;
		case -1:
			message = "License Unvalidated";
			break;
		case 0:
			message = "License Valid";
			break;
		default:
			message = "Unknown License State";
		}
		return message;
	}

	public final void showLicenseError(String message) {
		canContinue = false;
		licenseScreen = new ErrorAlert(this, "License Validation ", message);
		Display.getDisplay(this).setCurrent(licenseScreen);
	}

	public final void startApp() {
		if (PlayerManager.paused) {
			PlayerManager.paused = false;
			try {
				PlayerManager.resumeSound();
			} catch (MediaException me) {
				System.err.println("MediaException on resuming sound in showNotify.");
			}
		}

		// Nothing in this class resets started, so sound resumes on each startApp call and
		// validation runs on the first one only.
		if (started) {
			return;
		}
		started = true;
		
		validateLicense();
	}

}
