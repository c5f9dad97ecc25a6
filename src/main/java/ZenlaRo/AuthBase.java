package ZenlaRo;

/**
 * Base of the builders of authorisation payloads.
 */
abstract class AuthBase {

    /** -1: the payload is sent as it is; any other value: it is sent base64 encoded. */
    protected int encodeMode = 0;
}
