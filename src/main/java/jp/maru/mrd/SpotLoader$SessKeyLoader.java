package jp.maru.mrd;

import java.io.IOException;
import java.io.InputStream;

/**
 * Requests a session key. The query carries either the advertising ID or a reason for not sending
 * it.
 */
class SpotLoader$SessKeyLoader extends HttpAgent<String> {

    SpotLoader$SessKeyLoader() {
    }

    /**
     * Valid only after initPlayServicesEnabled has run, since playServicesEnabled unboxes its
     * flag.
     */
    public String getURLString() {
        Integer unavailableCause = SpotLoader$AdvertisingIdLoader.getPlayServicesUnavailableCause();
        if (SpotLoader$AdvertisingIdLoader.playServicesEnabled()) {
            // Null means the advertising ID lookup gave no result although Play Services is
            // available.
            if (SpotLoader._shouldLimitAdTracking == null) {
                return (new StringBuilder(String.valueOf(baseURL()))).append("getsess/g?na=retryfailed").toString();
            }
            if (SpotLoader._shouldLimitAdTracking.booleanValue() == false) {
                return (new StringBuilder(String.valueOf(baseURL()))).append("getsess/g?idfa=").append(SpotLoader._advertisingId).toString();
            } else {
                return (new StringBuilder(String.valueOf(baseURL()))).append("getsess/g?na=lat").toString();
            }
        }
        if (unavailableCause != null) {
            // The status code is appended directly after "gmserror".
            return (new StringBuilder(String.valueOf(baseURL()))).append("getsess/g?na=gmserror").append(unavailableCause.intValue()).toString();
        } else {
            // A null cause means the API level check ended the check before Play Services was
            // queried.
            return (new StringBuilder(String.valueOf(baseURL()))).append("getsess/g?na=previousFroyo").toString();
        }
    }

    protected String readStream(InputStream inputstream) {
        byte buffer[] = new byte[200];
        try {
            int length = inputstream.read(buffer);
            return new String(buffer, 0, length);
        }
        catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }
        finally {
            try {
                inputstream.close();
            }
            catch (IOException exception) { }
        }
    }
}
