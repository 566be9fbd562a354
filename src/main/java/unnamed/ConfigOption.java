/*
 * A configuration option key: its name, the class of its value and an optional token.
 */
package unnamed;

public final class ConfigOption {
    public final String name;
    public final Class<?> valueClass;
    public final Object token;

    public ConfigOption(String name, Class<?> valueClass, Object token) {
        this.name = name;
        this.valueClass = valueClass;
        this.token = token;
    }
}
