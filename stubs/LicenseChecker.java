import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the client of the licence service, which cannot be reached from here. It always
 * refuses: check leaves state at 1 (cancelled), which validateLicense does not let through.
 */
public final class LicenseChecker {
    public byte state = -1;

    public LicenseChecker(MIDlet midlet, boolean online) {
    }

    public final void check(boolean online) {
        state = 1;
    }
}
