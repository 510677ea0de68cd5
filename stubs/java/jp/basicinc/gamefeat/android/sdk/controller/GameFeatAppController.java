package jp.basicinc.gamefeat.android.sdk.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * Stand-in for the GameFeat SDK's controller, an ad service that can't be had here: once
 * activated, show() opens a plain dialog that names the wall that was asked for.
 */
public class GameFeatAppController {
    private Context _context;

    public void activateGF(Context context, boolean a, boolean b, boolean c) {
        _context = context;
    }

    public void show(Activity activity, String id) {
        if (_context == null) {
            throw new IllegalStateException("GameFeat is not activated");
        }
        new AlertDialog.Builder(activity).setTitle("GameFeat").setMessage("wall: " + id).show();
    }
}
