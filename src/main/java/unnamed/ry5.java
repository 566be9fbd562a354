/*
 * Nested type descriptors: e pairs a class with an inner descriptor, i marks a descriptor with a
 * number, m finishes a chain and returns it.
 */
package unnamed;

public final class ry5 {
    public final Class<?> type;
    public final Object inner;
    public int mark;

    private ry5(Class<?> type, Object inner) {
        this.type = type;
        this.inner = inner;
    }

    public static ry5 e(Class<?> type, Object inner) {
        return new ry5(type, inner);
    }

    public static ry5 i(ry5 descriptor, int mark) {
        descriptor.mark = mark;
        return descriptor;
    }

    public static ry5 m(ry5 descriptor) {
        return descriptor;
    }
}
