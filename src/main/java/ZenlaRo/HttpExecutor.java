package ZenlaRo;

/**
 * Runs an HttpRequest and returns the answer's text. The last body, of a refused answer too,
 * stays available through getLastResponse.
 */
public class HttpExecutor
{
    private String lastResponse;

    public String get(HttpRequest request) throws SnowflakeException
    {
        return run(request, "GET");
    }

    public String post(HttpRequest request) throws SnowflakeException
    {
        return run(request, "POST");
    }

    /** The body of the last answer, or null when none arrived. */
    public String getLastResponse()
    {
        return lastResponse;
    }

    private String run(HttpRequest request, String method) throws SnowflakeException
    {
        lastResponse = null;
        try
        {
            if (method.equals("GET"))
            {
                request.get();
            }
            else
            {
                request.post();
            }
            return request.getResponseText();
        }
        finally
        {
            if (request.getStatusCode() != 0)
            {
                lastResponse = request.getResponseText();
            }
            request.close();
        }
    }
}
