package jp.maru.mrd;

import android.view.View;

class AdDialogBuilder$DialogClickAgentResultListenerImpl$ErrorRunnable implements Runnable {

    AdDialogBuilder$DialogClickAgentResultListenerImpl$ErrorRunnable(AdDialogBuilder$DialogClickAgentResultListenerImpl impl) {
		this.impl = impl;
	}
    private final AdDialogBuilder$DialogClickAgentResultListenerImpl impl;
    
    /**
     * Changes views, so this must run on the UI thread. It clears the spinner, shows "Network
     * error", and swaps the cover's listener so taps are still absorbed but start nothing.
     */
    @Override
    public void run() {
        final int level = Config.LOG_LEVEL_;
        impl.coverInfo.activityIndicator.setBackgroundDrawable(null);

        impl.coverInfo.textView.setText("Network error");
        
        // consume further clicks on the cover
        impl.coverInfo.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Config.LOG_LEVEL_ > 0) {
                    new StringBuilder().append("coverInfo.layout clicked:").append(impl.coverInfo.layout);
                }
            }
        });
    }
}
