package unnamed;

/** What the microphone loop does: nothing, recognize speech, or watch for speech that interrupts. */
public enum ListenState {
    OFF,
    LISTEN,
    WATCH
}
