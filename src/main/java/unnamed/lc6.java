/*
 * The message type whose descriptors ProtoTypeAdapter builds.
 */
package unnamed;

public class lc6 {
}
