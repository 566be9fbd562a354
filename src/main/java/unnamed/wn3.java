/*
 * The target that a type adapter writes to.
 */
package unnamed;

public class wn3 {
}
