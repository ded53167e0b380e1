/*
 * Runnable that allocates the stream texture, creating its object or not as createObject says. It
 * then releases the stream's texture semaphore so a thread blocked acquiring it can proceed.
 */
package app.ui;

import com.gartalin.service.VireStream;

public final class StreamTextureUpdateTask implements Runnable {
    private VireStream.VireStreamTexture texture;
    private boolean createObject;

    public StreamTextureUpdateTask(VireStream.VireStreamTexture texture, boolean createObject) {
        this.texture = texture;
        this.createObject = createObject;
    }

    @Override
    public final void run() {
        VireStream.VireStreamTexture.allocateTexture(this.texture, this.createObject);
        VireStream.getTextureSemaphore(this.texture.stream).release();
    }
}
