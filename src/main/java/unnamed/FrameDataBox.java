/*
 * Handles the "fdAT" chunk, whose type code Chunk.typeCode builds from those four letters; handle
 * just calls target.onFrameData().
 */
package unnamed;

import java.io.IOException;

public final class FrameDataBox extends Chunk {
    public static final int CHUNK_TYPE = Chunk.typeCode("fdAT");

    @Override
    public final void handle(ChunkTarget target) throws IOException {
        target.onFrameData();
    }
}
