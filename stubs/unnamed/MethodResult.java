package unnamed;

/** Flutter engine stand-in: the reply to one method call. */
public interface MethodResult {
    void success(Object result);

    void notImplemented();
}
