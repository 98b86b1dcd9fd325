/**
 * Run this on its own thread, since run sleeps 200 ms between press and release.
 */
public final class LevelLoader implements java.lang.Runnable {
    
    private int softKey;
    
    public LevelLoader( int softKey ) {
        this.softKey = softKey;
    }

    /**
     * Simulates a press and release of a soft key: 1 for the left one (key
     * code -6), 2 for the right one (key code -7).
     */
    public final void run() {
        ScreenCanvas instance = AppState.canvas;
        // Values other than 1 and 2 do nothing.
        if ( softKey == 1 ) {
            instance.dispatchKeyPressed( -6 );
            try {
                Thread.sleep( 200L );
            } catch ( InterruptedException e ) {
                // An interrupted sleep still releases the key, so no press is left held.
                e.printStackTrace();
            }
            instance.dispatchKeyReleased( -6 );
        }else if ( softKey == 2 ) {
            instance.dispatchKeyPressed( -7 );
            try {
                Thread.sleep( 200L );
            } catch ( InterruptedException e ) {
                e.printStackTrace();
            }
            instance.dispatchKeyReleased( -7 );
        }
            
    }
    
}
