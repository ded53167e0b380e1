/*
 * Compares two Palette.Swatch objects as a raw Comparator over Object, casting both arguments, so
 * passing anything other than a swatch throws ClassCastException.
 */
package app.ui;

import android.support.v7.graphics.Palette;

import com.gartalin.service.VirePictureLoader;

import java.util.Comparator;

/**
 * Orders palette swatches by population, largest first.
 */
public final class SwatchPopulationComparator implements Comparator {

    private VirePictureLoader loader;

    public SwatchPopulationComparator(VirePictureLoader loader) {
        this.loader = loader;
    }

    @Override
    public final int compare(Object swatch1, Object swatch2) {
        // Subtracting the first swatch's population from the second's gives a positive result when
        // the second is larger. For example, populations 10 and 40 give 30, so the 40 swatch sorts
        // first.
        return ((Palette.Swatch) swatch2).getPopulation()
                - ((Palette.Swatch) swatch1).getPopulation();
    }
}
