package unnamed;

/** Where the codec constructor of {@link BackupHandler} sends results; nothing is called on it. */
public interface ResultSink {
}
