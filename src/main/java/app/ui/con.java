package app.ui;

/**
 * Re-applies the listener's system UI flags to its view.
 */
public final class con implements Runnable {
    private SystemUiVisibilityListener listener;

    public con(SystemUiVisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.view.setSystemUiVisibility(listener.flags);
    }
}
