/*
 * Type adapter: a applies the adapter to a value and a target.
 */
package unnamed;

public interface TypeAdapter {
    void a(Object obj, Object obj2);
}
