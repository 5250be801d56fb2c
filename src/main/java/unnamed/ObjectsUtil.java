package unnamed;

import java.util.Objects;

public final class ObjectsUtil {

    private ObjectsUtil() {}

    /** Null-safe equality: two nulls are equal, a null and a value are not. */
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
