package cn.galvevio.api.data.exception;

/**
 * Thrown when a call is refused because its key has used up its rate.
 */
public class RateLimitException extends Exception {

    private static final long serialVersionUID = 1L;

    public RateLimitException(String message) {
        super(message);
    }
}
