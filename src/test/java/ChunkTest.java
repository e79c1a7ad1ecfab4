import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

/** The chunk pack every data file uses: u16 count, count cumulative u32 ends, then the data. */
public class ChunkTest {
    private static DataInputStream pack() {
        byte[] file = {0, 3, 0, 0, 0, 2, 0, 0, 0, 5, 0, 0, 0, 6, 10, 11, 20, 21, 22, 30};
        return new DataInputStream(new ByteArrayInputStream(file));
    }

    @Test
    public void readsEachChunkBetweenItsEnds() {
        assertArrayEquals(new byte[] {10, 11}, GameCanvas.readChunk(pack(), 0));
        assertArrayEquals(new byte[] {20, 21, 22}, GameCanvas.readChunk(pack(), 1));
        assertArrayEquals(new byte[] {30}, GameCanvas.readChunk(pack(), 2));
    }
}
