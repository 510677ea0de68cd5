package net.nend.android.internal.exception;

import net.nend.android.internal.utilities.video.NendVideoAdClientError;

/**
 * An ad request that failed: the server's status and message, or the client's error.
 */
public class AdRequestException extends RuntimeException {
    private final int code;

    public AdRequestException(int code, String message) {
        super(message);
        this.code = code;
    }

    public AdRequestException(NendVideoAdClientError error) {
        this(error.getCode(), error.getMessage());
    }

    public int getCode() {
        return code;
    }
}
