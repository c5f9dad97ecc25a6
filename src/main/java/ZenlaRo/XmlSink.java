package ZenlaRo;

/**
 * Collects the bytes an XmlProcessor writes.
 */
public class XmlSink extends ByteSink {

    public byte[] getResult() {
        return toByteArray();
    }
}
