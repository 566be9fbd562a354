/*
 * A cancellation source that ContextCancellationException keeps.
 */
package unnamed;

public class CancellationContext implements CancellationSource {
}
