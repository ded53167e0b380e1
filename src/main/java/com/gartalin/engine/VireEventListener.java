/*
 * Callbacks from VireEventSystem: onListening on register, onIgnore on unregister, onEvent per
 * dispatch.
 */
package com.gartalin.engine;

public interface VireEventListener {

	public void onIgnore(String subject);
	public void onListening(String subject);
	public void onEvent(String subject, VireEvent event) throws Throwable;
}
