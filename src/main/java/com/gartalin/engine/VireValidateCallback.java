/*
 * Callback for setting and querying a done flag, querying activity, and receiving a renderer.
 */
package com.gartalin.engine;

public interface VireValidateCallback
{
	void validateSetDone(boolean on);

	boolean validateIsDone();

	boolean validateIsActive();

	void validateSetRenderer(VireRenderer renderer);
};
