/*
 * Pairs each outcome with a numeric code and a message, which NendLog joins as "code: message"
 * when it logs.
 */
package net.nend.android.internal.utilities;

public enum ErrorCode {
    SUCCESS(200, "Success"),
    ERR_HTTP_REQUEST(340, "Failed to http request.");

    private final int code;
    private final String message;

    ErrorCode(int code, String message) {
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
