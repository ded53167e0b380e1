/*
 * Input filter that blocks an edit when any inserted character is not a letter, a digit or a space
 * character.
 */
package app.ui;

import android.text.InputFilter;
import android.text.Spanned;

import com.gartalin.tools.VireProfilePreference;

public final class AlphanumericInputFilter implements InputFilter {
    private VireProfilePreference preference;

    public AlphanumericInputFilter(VireProfilePreference p) {
        this.preference = p;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        for (int i = start; i < end; i++) {
            if (!(Character.isLetterOrDigit(source.charAt(i)) || Character.isSpaceChar(source.charAt(i)))) {
                // Returning an empty string drops the whole insertion, not just the bad character;
                // returning null keeps the edit as typed.
                return "";
            }
        }
        return null;
    }
}
