/*
 * Stand-in for the Flutter engine's MethodChannel, which no registry here serves. It joins the
 * platform side to the Dart side in this process: calls from Dart reach the handler set with
 * setMethodCallHandler, and invokeMethod reaches the handler that the Dart side set with
 * setDartHandler. A call to a side with no handler is answered notImplemented, as the engine does.
 */
package unnamed;

public final class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, MethodResult result);
    }

    public final String name;
    private MethodCallHandler handler;
    private MethodCallHandler dartHandler;

    public MethodChannel(String name) {
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /** Sends a call to the Dart side; result may be null when no reply is wanted. */
    public void invokeMethod(String method, Object arguments, MethodResult result) {
        deliver(dartHandler, new MethodCall(method, arguments), result);
    }

    /** The Dart side's end: receives what invokeMethod sends. */
    public void setDartHandler(MethodCallHandler dartHandler) {
        this.dartHandler = dartHandler;
    }

    /** The Dart side's end: sends a call to the platform handler. */
    public void invokeFromDart(String method, Object arguments, MethodResult result) {
        deliver(handler, new MethodCall(method, arguments), result);
    }

    private static void deliver(MethodCallHandler to, MethodCall call, MethodResult result) {
        if (to != null) {
            to.onMethodCall(call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }
}
