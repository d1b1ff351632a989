package ca.dalrerix.mobi.Libraries.VP_API;

/**
 * This is the rejection value of a request's promise: a reason plus a human-readable message.
 */
public class VP_HttpRequestRejected {
    private static String DEBUG_TAG = "HTTP REQUEST REJECTED DEBUG";

    public enum REQUEST_FAILED_REASON {UNKNOWN, // when no information is immediately available
                                       CANCELLED, // request was cancelled
                                       NETWORK_UNAVAILABLE, // unable to detect any network availability
                                       UNABLE_TO_CONNECT, // we were unable to connect to server
                                       INVALID_RESPONSE, // invalid response from server
                                       SERVER_ERROR,
                                       UNAUTHENTICATED,
                                       NOT_FOUND
                                       }



    /**
     * The only constructor overwrites both fields, so these defaults never survive construction; a
     * null argument is stored as is.
     */
    protected String message = "";
    protected REQUEST_FAILED_REASON failedReason = REQUEST_FAILED_REASON.UNKNOWN;

    public VP_HttpRequestRejected(REQUEST_FAILED_REASON failedReason, String message) {
        this.failedReason = failedReason;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public REQUEST_FAILED_REASON getFailedReason() {
        return failedReason;
    }
}
