package app.ui;

import android.support.v7.graphics.ColorCutQuantizer;

import java.util.Comparator;

/**
 * Raw Comparator; any argument that is not a Vbox fails the cast with ClassCastException.
 */
public final class VboxComparator implements Comparator {
    // Orders boxes in descending order
    @Override
    public final int compare(Object lhs, Object rhs) {
        ColorCutQuantizer.Vbox v1 =
                (ColorCutQuantizer.Vbox) lhs;
        ColorCutQuantizer.Vbox v2 =
                (ColorCutQuantizer.Vbox) rhs;
        return v2.鷭() - v1.鷭();
    }
}
