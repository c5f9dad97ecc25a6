package ZenlaRo;

/**
 * Request for a staged file's stream, read by StageTransfer.readStream.
 */
class StreamRequest
{
}
