/*
 * The innermost descriptor of a chain, holding its number.
 */
package unnamed;

public final class kb6 {
    public final int a;

    public kb6(int a) {
        this.a = a;
    }
}
