/*
 * Makes sure one shared VireGLEngine exists and counts the requests that reach it. The first run
 * creates and starts the engine, and later runs only increment the counter.
 */
package app.ui;

import com.gartalin.engine.VireGLEngine;
import com.gartalin.engine.VireViewInterface;

public final class EngineStartTask implements Runnable {
    private VireViewInterface.EngineLooperThread state;

    public EngineStartTask(VireViewInterface.EngineLooperThread state) {
        this.state = state;
    }

    @Override
    public final void run() {
        if (VireViewInterface.getEngine() == null) {
            VireViewInterface.setEngine(new VireGLEngine(VireViewInterface.getAppContext(), this.state.config));
            VireViewInterface.getEngine().start();
            // The count restarts at 1 whenever a new engine is created.
            this.state.pendingCount = 1;
        } else {
            this.state.pendingCount++;
        }
        // The signal is released only after the engine field and the count are updated, so a
        // thread waiting on it sees both.
        this.state.startSignal.release();
    }
}
