/*
 * Marks a type that declares configuration option keys.
 */
package unnamed;

public interface Config {
}
