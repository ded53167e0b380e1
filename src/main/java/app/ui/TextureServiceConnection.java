/*
 * Maps service binding callbacks onto the state of a VireStaticTextureView reached through the
 * holder. If the holder yields no view, the callback does nothing. Each state change is made while
 * holding the view's lock.
 */
package app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.gartalin.VireStaticTextureView;

/**
 * Updates the connection state of a {@link VireStaticTextureView}.
 */
public final class TextureServiceConnection implements ServiceConnection {
    private VireStaticTextureView.Holder holder;
    
    public TextureServiceConnection(VireStaticTextureView.Holder holder) {
        this.holder = holder;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        VireStaticTextureView view = this.holder.view.get();
        if (view == null) return;
        synchronized (VireStaticTextureView.getLock(view)) {
            // A null binder sets state 0, the same state a disconnect leaves, while a real binder
            // sets state 2.
            if (service == null) {
                VireStaticTextureView.setState(view, 0);
                return;
            }
            VireStaticTextureView.setState(view, 2);
        }
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        VireStaticTextureView view = this.holder.view.get();
        if (view == null) return;
        synchronized (VireStaticTextureView.getLock(view)) {
            // A disconnect also clears the connected flag, which the connect path here does not
            // set.
            VireStaticTextureView.setState(view, 0);
            VireStaticTextureView.setConnected(view, false);
        }
    }
}
