/*
 * Target that chunk handlers report to; onFrameData counts one more frame-data chunk.
 */
package unnamed;

public class ChunkTarget {
    public int frameDataChunks;

    public void onFrameData() {
        frameDataChunks++;
    }
}
