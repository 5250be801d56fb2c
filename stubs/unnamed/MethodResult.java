/*
 * Stand-in for the Flutter engine's method-call result, which no registry here serves: the reply
 * to one call, handed back to the side that made it.
 */
package unnamed;

public interface MethodResult {

    void success(Object result);

    void notImplemented();
}
