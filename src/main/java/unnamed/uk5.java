/*
 * A cancellation source that ContextCancellationException keeps.
 */
package unnamed;

public class uk5 implements ho2 {
}
