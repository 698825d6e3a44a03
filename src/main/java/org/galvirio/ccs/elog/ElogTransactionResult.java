package org.galvirio.ccs.elog;

/**
 * The outcome of a transaction with the E-Log: the HTTP status and the body
 * of the server's answer.
 */
public class ElogTransactionResult {

    private final int status;
    private final String response;

    /**
     * Create a result
     *
     * @param status the HTTP status code
     * @param response the body of the server's answer
     */
    public ElogTransactionResult(int status, String response) {
        this.status = status;
        this.response = response;
    }

    /**
     * @return the HTTP status code
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return the body of the server's answer
     */
    public String getResponse() {
        return response;
    }
}
