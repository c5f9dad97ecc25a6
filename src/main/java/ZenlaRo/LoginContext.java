package ZenlaRo;

/**
 * What a caller hands to LoginRequestFactory.createRequest about the request it wants; no caller
 * needs more than null yet.
 */
public class LoginContext {
}
