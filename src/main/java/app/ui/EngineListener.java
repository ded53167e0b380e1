package app.ui;

import com.gartalin.engine.VireEventListener;

/**
 * Type of VireViewInterface's engine listener field: a listener on the engine's event bus.
 */
public interface EngineListener extends VireEventListener {
}
