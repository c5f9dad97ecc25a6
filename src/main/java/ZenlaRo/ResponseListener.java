package ZenlaRo;

/**
 * Receives a response's content type and its decoded text (BaseStatement.getRequest and
 * postRequest).
 */
public interface ResponseListener
{
    void onContentType(String contentType);

    void write(char[] chars, int offset, int count) throws Exception;
}
