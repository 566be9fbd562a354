/*
 * Null-check failure: l never returns, it throws a NullPointerException with the given message.
 */
package unnamed;

public final class yh1 {
    public static void l(String message) {
        throw new NullPointerException(message);
    }
}
