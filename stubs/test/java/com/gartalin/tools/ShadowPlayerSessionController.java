// Host stand-in: Robolectric's media session binder answers 0 for a session's flags, where the platform (since API 26) marks
// every session as handling media buttons and transport controls. RemoteController only follows sessions with those flags.
package com.gartalin.tools;

import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;

@Implements(MediaController.class)
public class ShadowPlayerSessionController extends ShadowMediaController
{
	@Implementation
	protected long getFlags()
	{
		return MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS;
	}
}
