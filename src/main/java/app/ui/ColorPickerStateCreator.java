/*
 * Rebuilds ColorPickerPreference saved states from a Parcel so Android can restore the preference,
 * and newArray returns a typed array of the requested size for batch unparceling.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

/**
 * Creates saved states of {@link ColorPickerPreference} from parcels.
 */
public final class ColorPickerStateCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        return new ColorPickerPreference.SavedState(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ColorPickerPreference.SavedState[size];
    }
}
