/*
 * Wraps the optional GameFeat SDK so that its wall is shown only after a successful activation. A
 * missing or incompatible SDK becomes a false result instead of an error. activate must succeed
 * before showWall does anything.
 */
package jp.maru.mrd.wall.mediation;

import android.app.Activity;
import android.content.Context;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

public class GamefeatController {
    private GameFeatAppController _gfAppController;
    private Boolean _isActivated;

    public GamefeatController() {
        _isActivated = false;
    }

    /**
     * Returns false and leaves the controller inactive if the SDK class is absent, if
     * activateGF(Context, boolean, boolean, boolean) cannot be found, or if activation throws.
     */
    public boolean activate(Activity activity) {
        try {
            Class.forName("jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController");
            _gfAppController = new GameFeatAppController();
            // Fails with an exception when the SDK lacks the expected method
            _gfAppController.getClass().getMethod("activateGF",
                    new Class[]{Context.class, boolean.class, boolean.class, boolean.class});
            _gfAppController.activateGF(activity, false, false, false);
            _isActivated = true;
            return true;
        } catch (Exception e) {
            // Nothing to do.
            _isActivated = false;
            return false;
        }
    }

    public void showWall(Activity activity, String id) {
        if (_isActivated != true) {
            return;
        }
        try {
            _gfAppController.show(activity, id);
        } catch (Exception e) {
            // Nothing to do.
        }
    }
}
