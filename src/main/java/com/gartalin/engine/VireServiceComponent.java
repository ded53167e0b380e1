/*
 * Lifecycle contract for services that VireServiceList creates for an engine.
 */
package com.gartalin.engine;

public interface VireServiceComponent
{
	void init(VireGLEngine engine);

	void resume();

	void pause();

	void deinit();
};
