/*
 * Base of a chunk handler: typeCode makes a chunk's type code from its four letters, one byte each
 * with the first letter highest; handle handles a chunk of that type for its target.
 */
package unnamed;

import java.io.IOException;

public abstract class Chunk {
    public static int typeCode(String type) {
        return (type.charAt(0) << 24) | (type.charAt(1) << 16) | (type.charAt(2) << 8) | type.charAt(3);
    }

    public abstract void handle(ChunkTarget target) throws IOException;
}
