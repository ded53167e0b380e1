/*
 * Runnable that calls the static VirePictureSelector.launchPicker when run, so the picker launch
 * can be posted to another thread or handler.
 */
package app.ui;

import com.gartalin.service.VirePictureSelector;

public final class PictureSelectorTask implements Runnable {
    private VirePictureSelector selector;

    public PictureSelectorTask(VirePictureSelector selector) {
        this.selector = selector;
    }

    @Override
    public final void run() {
        VirePictureSelector.launchPicker();
    }
}
