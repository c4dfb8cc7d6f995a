package unnamed;

/** Flutter engine stand-in: serves the calls of a method channel. */
public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
