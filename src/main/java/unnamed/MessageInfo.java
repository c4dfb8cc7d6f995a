package unnamed;

/** The schema information of a generated message. */
public interface MessageInfo {
}
