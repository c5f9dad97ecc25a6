/*
 * Receives the events of an HttpRequest as callbacks; an implementer has to provide all thirteen
 * methods, since none has a default body.
 */
package ZenlaRo;

/**
 * Callbacks of an HttpRequest. onTransfer receives the (decoded) response body in blocks,
 * with direction 1 for response content.
 */
public interface HttpListener
{
    void onConnected(int statusCode, String description);

    void onConnectionStatus(String event, int statusCode, String description);

    void onDisconnected(int statusCode, String description);

    void onEndTransfer(int direction);

    void onError(int errorCode, String description);

    void onHeader(String field, String value);

    /**
     * The boolean[] lets the listener hand a decision back from this void callback by setting an
     * element.
     */
    void onRedirect(String location, boolean[] accept);

    /**
     * As in onRedirect, accept carries the listener's decision back through the array.
     */
    void onServerAuthentication(byte[] certEncoded, String certSubject, String certIssuer, String status, boolean[] accept);

    void onSecurityStatus(String message);

    void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure);

    void onStartTransfer(int direction);

    void onStatus(String httpVersion, int statusCode, String description);

    /**
     * Only count bytes starting at offset in buffer belong to this block.
     */
    void onTransfer(int direction, byte[] buffer, int offset, int count);
}
