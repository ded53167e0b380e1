/*
 * Adds nothing to VireRemoteEventSystem; it only provides a separate concrete type.
 */
package com.gartalin.engine;

public class VireStaticRemoteEventSystem extends VireRemoteEventSystem
{
};
