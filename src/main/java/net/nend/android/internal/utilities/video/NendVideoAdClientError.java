/*
 * Client-side video ad errors, each pairing a numeric code with a message; the one shown reports
 * an inactive network.
 */
package net.nend.android.internal.utilities.video;

public enum NendVideoAdClientError {
    NETWORK_IS_NOT_ACTIVE(601, "Network is not active.");

    private final int code;
    private final String message;

    NendVideoAdClientError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
