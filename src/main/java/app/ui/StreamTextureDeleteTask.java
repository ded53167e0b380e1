/*
 * Tears down a stream texture's GL and surface resources, then signals the stream that the work is
 * done. The stream's texture semaphore is released on every run, including when there was nothing
 * to tear down.
 */
package app.ui;

import com.gartalin.engine.VireJNI;
import com.gartalin.service.VireStream;

public final class StreamTextureDeleteTask implements Runnable {
    private VireStream.VireStreamTexture texture;
    private boolean deleteGlTexture;

    public StreamTextureDeleteTask(VireStream.VireStreamTexture texture, boolean deleteGlTexture) {
        this.texture = texture;
        this.deleteGlTexture = deleteGlTexture;
    }

    @Override
    public final void run() {
        // A zero GL texture means nothing is allocated, so only the stream semaphore below is
        // released.
        if (VireStream.VireStreamTexture.getGlTexture(this.texture) != 0) {
            // When deleteGlTexture is true, both ids go to VireJNI.deleteTexture. When it is
            // false, they are kept on the texture as its old id and target instead of being
            // deleted.
            if (this.deleteGlTexture) {
                VireJNI.deleteTexture(
                        VireStream.VireStreamTexture.getTextureObjectId(this.texture),
                        VireStream.VireStreamTexture.getGlTexture(this.texture));
            } else {
                VireStream.VireStreamTexture.setOldTextureId(this.texture,
                        VireStream.VireStreamTexture.getTextureObjectId(this.texture));
                VireStream.VireStreamTexture.setOldTextureTarget(this.texture,
                        VireStream.VireStreamTexture.getGlTexture(this.texture));
            }
            // The texture's own semaphore is released first, then the surface texture and surface
            // are released, and the GL texture is reset last, so the zero check above will skip
            // this texture on a later run.
            VireStream.VireStreamTexture.getSemaphore(this.texture).release();
            VireStream.VireStreamTexture.getSurfaceTexture(this.texture).release();
            VireStream.VireStreamTexture.releaseSurface(this.texture);
            VireStream.VireStreamTexture.releaseSurfaceTexture(this.texture);
            VireStream.VireStreamTexture.resetGlTexture(this.texture);
        }
        // Released after all teardown, so whoever acquires it sees the texture fully cleaned up.
        VireStream.getTextureSemaphore(this.texture.stream).release();
    }
}
