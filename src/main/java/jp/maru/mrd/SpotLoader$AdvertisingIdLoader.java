package jp.maru.mrd;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

class SpotLoader$AdvertisingIdLoader implements Runnable {
    private static Integer _playServicesUnavailableCause;
    private static Boolean _playServicesEnabled;
    private String _advertisingId = null;
    private Context _context;
    private Boolean _isLAT = null;

    SpotLoader$AdvertisingIdLoader(Context context) {
        _context = context;
    }

    /**
     * Unboxes the cached flag, so initPlayServicesEnabled must have run first. Until then the
     * field is null and this throws NullPointerException.
     */
    static boolean playServicesEnabled() {
        return _playServicesEnabled;
    }

    static boolean initPlayServicesEnabled(Context context) {
        if (_playServicesEnabled != null) {
            return _playServicesEnabled.booleanValue();
        }
        // API level 8 and below counts as having no Play Services, and the cause stays null.
        if (Build.VERSION.SDK_INT <= 8) {
            _playServicesEnabled = false;
            return false;
        }
        try {
            _playServicesUnavailableCause= Integer.valueOf(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context));
            // Zero is ConnectionResult.SUCCESS. Any other code stays stored as the unavailable
            // cause.
            if (_playServicesUnavailableCause.intValue() == 0) {
                _playServicesEnabled=true;
            } else {
                _playServicesEnabled=false;
            }
            if (Config.LOG_LEVEL_>0) {
                (new StringBuilder("isGooglePlayServicesAvailable =")).append(_playServicesEnabled);
            }
        }
        catch (IllegalStateException exception) {
            // Reports enabled without caching, so the next call queries again.
            return true;
        }
        return _playServicesEnabled;
    }

    protected static Integer getPlayServicesUnavailableCause() {
        return _playServicesUnavailableCause;
    }

    /**
     * getAdvertisingIdInfo blocks and throws IllegalStateException on the main thread, which is
     * rethrown here. IO and Play Services errors leave both results null.
     */
    public void run() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(_context);
            _isLAT = info.isLimitAdTrackingEnabled();
            _advertisingId = info.getId();
        }
        catch (IOException exception) {
            if (Config.LOG_LEVEL_>0) {
                exception.printStackTrace();
            }
        }
        catch (IllegalStateException exception) {
            throw new IllegalStateException(exception);
        }
        catch (GooglePlayServicesNotAvailableException exception) {
        }
        catch (GooglePlayServicesRepairableException exception) {
        }
    }

    protected Boolean shouldLimitAdTracking() {
        return _isLAT;
    }

    protected String getAdvertisingId() {
        return _advertisingId;
    }
}
