package unnamed;

/** The context the codec constructor of {@link BackupHandler} is given; nothing is called on it. */
public interface PluginContext {
}
