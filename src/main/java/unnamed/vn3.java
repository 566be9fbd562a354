/*
 * Type adapter: a applies the adapter to a value and a target.
 */
package unnamed;

public interface vn3 {
    void a(Object obj, Object obj2);
}
