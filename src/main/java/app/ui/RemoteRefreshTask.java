/*
 * TimerTask that polls the remote's status each time the timer fires, by passing the stored remote
 * to VireSoundsRemote.pollStatus.
 */
package app.ui;

import com.gartalin.service.VireSoundsRemote;

import java.util.TimerTask;

public final class RemoteRefreshTask extends TimerTask {
    private VireSoundsRemote remote;

    public RemoteRefreshTask(VireSoundsRemote remote) {
        this.remote = remote;
    }

    @Override
    public final void run() {
        VireSoundsRemote.pollStatus(this.remote);
    }
}
