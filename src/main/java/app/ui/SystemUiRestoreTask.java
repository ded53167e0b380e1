package app.ui;

/**
 * Re-applies the listener's system UI flags to its view.
 */
public final class SystemUiRestoreTask implements Runnable {
    private SystemUiVisibilityListener listener;

    public SystemUiRestoreTask(SystemUiVisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.view.setSystemUiVisibility(listener.flags);
    }
}
