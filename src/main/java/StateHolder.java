/**
 * Per-player state slot that PlayerWrapper creates; it holds nothing yet.
 */
public final class StateHolder {
}
