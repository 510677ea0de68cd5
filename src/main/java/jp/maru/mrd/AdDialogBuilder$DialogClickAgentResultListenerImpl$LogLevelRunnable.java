package jp.maru.mrd;

class AdDialogBuilder$DialogClickAgentResultListenerImpl$LogLevelRunnable implements Runnable {

    AdDialogBuilder$DialogClickAgentResultListenerImpl$LogLevelRunnable(AdDialogBuilder$DialogClickAgentResultListenerImpl impl) {
		this.impl = impl;
	}
    private final AdDialogBuilder$DialogClickAgentResultListenerImpl impl;
    
    /**
     * Only reads Config.LOG_LEVEL_ into a local; changes no state and touches no views.
     */
    @Override
    public void run() {
    	final int mLevel = Config.LOG_LEVEL_;
    }
}
