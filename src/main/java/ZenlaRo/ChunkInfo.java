package ZenlaRo;

/** One entry of a result's data.chunks: where the chunk lives and how big it is. */
public class ChunkInfo {
    public String url;
    public int rowCount;
    public int compressedSize;
    public int uncompressedSize;
    /** Position of the chunk in the result, 0-based. */
    public int index;

    public ChunkInfo() {
    }

    public ChunkInfo(int index) {
        this.index = index;
    }
}
