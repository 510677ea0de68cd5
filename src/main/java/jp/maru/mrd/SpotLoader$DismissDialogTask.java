package jp.maru.mrd;

import android.app.Dialog;

/**
 * Closes the loader's shown dialog, then opens the intermediate URL if the loader allows it.
 */
class SpotLoader$DismissDialogTask implements Runnable {
    private final SpotLoader _spotLoader;
    private final SpotLoader$DialogClickAgent _clickAgent;
    private final String _interURL;
    private final String _url;

    SpotLoader$DismissDialogTask(SpotLoader spotLoader, String interURL, String url, SpotLoader$DialogClickAgent clickAgent) {
        this._spotLoader = spotLoader;
        this._interURL = interURL;
        this._url = url;
        this._clickAgent = clickAgent;
    }

    public void run() {
        if (Config.LOG_LEVEL_> 0) {
            (new StringBuilder("now open url: ")).append(this._interURL);
        }
        try {
            Dialog dialog = this._spotLoader._activeDialog;
            if (dialog==null == false && dialog.isShowing() == true) {
                dialog.dismiss();
                // Cleared so DialogImageTask, which compares its target with _activeDialog, drops
                // results meant for this dialog.
                this._spotLoader._activeDialog= null;
            }
            if (this._spotLoader.willOpenURLAfterOpenDialog(this._url, this._clickAgent._spot)) {
                this._spotLoader._urlOpener.openURL(this._interURL);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
