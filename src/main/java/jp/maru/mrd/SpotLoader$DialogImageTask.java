package jp.maru.mrd;

class SpotLoader$DialogImageTask implements Runnable {
    private final SpotLoader _spotLoader;
    private final SpotLoader$DialogImageLoader _imgLoader;
    private final SpotLoader _lock;
    private final DialogImageContent _content;

    SpotLoader$DialogImageTask(SpotLoader spotLoader, SpotLoader$DialogImageLoader imgLoader, SpotLoader lock, DialogImageContent content) {
        this._spotLoader = spotLoader;
        this._imgLoader = imgLoader;
        this._lock = lock;
        this._content = content;
    }

    public void run() {
        // Drops the result if its dialog is no longer the active one, e.g. after DismissDialogTask
        // cleared it.
        if (this._imgLoader._targetDialog != this._spotLoader._activeDialog) {
            return;
        }
        synchronized (this._lock) {
            // only store the image if the handler still shows the same content and phase
            if (this._imgLoader._contentBeforeWaitingDialogImageResponse == this._imgLoader._handlex._content && this._imgLoader._index == this._imgLoader._handlex.getIndexCurrentPhase()) {
                this._imgLoader._handlex._dialogImageContent=this._content;
            }
        }
        // Notified even when the handler had moved on and the image was not stored.
        if (this._spotLoader._dialogImgLoaderListener != null) {
            this._spotLoader._dialogImgLoaderListener.didReceiveResult(this._content);
        }
    }
}
