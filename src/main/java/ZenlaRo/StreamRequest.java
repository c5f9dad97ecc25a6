package ZenlaRo;

/**
 * Request for the staged files of a GET, read by StageTransfer.readStream: the local directory
 * they are written to.
 */
class StreamRequest
{
    final String localLocation;

    StreamRequest(String localLocation)
    {
        this.localLocation = localLocation;
    }
}
