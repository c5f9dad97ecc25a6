package ZenlaRo;

/**
 * Request for the result of a stage transfer, read by StageTransfer.readResult.
 */
class ResultRequest
{
}
