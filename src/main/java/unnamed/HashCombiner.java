/*
 * Standard multiply-by-31 hash step, where null adds 0; for example, combine(1, null) gives 31.
 */
package unnamed;

public abstract class HashCombiner {
    public static final int combine(int i, Object obj) {
        return (i * 31) + (obj != null ? obj.hashCode() : 0);
    }
}
