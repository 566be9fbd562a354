/*
 * Target that chunk handlers report to; c counts one more frame-data chunk.
 */
package unnamed;

public class n {
    public int frameDataChunks;

    public void c() {
        frameDataChunks++;
    }
}
