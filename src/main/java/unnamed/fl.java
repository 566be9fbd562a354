/*
 * A configuration option key: its name, the class of its value and an optional token.
 */
package unnamed;

public final class fl {
    public final String a;
    public final Class<?> b;
    public final Object c;

    public fl(String name, Class<?> valueClass, Object token) {
        this.a = name;
        this.b = valueClass;
        this.c = token;
    }
}
