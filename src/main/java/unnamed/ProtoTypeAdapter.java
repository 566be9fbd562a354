/*
 * Singleton TypeAdapter whose class initializer runs a nested chain of ry5 calls on lc6.class,
 * marked 1, 2 and 3. Its method a throws on every input.
 */
package unnamed;

public final class ProtoTypeAdapter implements TypeAdapter {
    public static final ProtoTypeAdapter INSTANCE = new ProtoTypeAdapter();

    static {
        // The innermost call wraps kb6(1). Each outer ry5.i call adds the next mark, 2 and then 3.
        ry5.m(ry5.e(lc6.class, ry5.i(ry5.e(lc6.class, ry5.i(ry5.e(lc6.class, new kb6(1)), 2)), 3)));
    }

    @Override
    public final void a(Object obj, Object obj2) {
        if (obj == null) {
            wn3 target = (wn3) obj2;
            throw null;
        }
        throw new ClassCastException();
    }
}
