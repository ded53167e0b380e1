/*
 * Button handler of the exception screen that copies the saved logcat dump to a fixed path under
 * the given title. It then shows the result: the button text becomes the file name and a text view
 * shows the full path.
 */
package app.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartalin.engine.R;
import com.gartalin.engine.VireException;
import com.gartalin.engine.VireExceptionActivity;

public final class LogcatClickListener implements View.OnClickListener {
    private String title, directory;
    private VireExceptionActivity activity;

    public LogcatClickListener(VireExceptionActivity a, String t, String dir) {
        activity = a;
        title = t;
        directory = dir;
    }

    @Override
    public final void onClick(View v) {
        // The dump is copied to the storage root; the button shows the file name and the view
        // where it went.
        String fullTitle = title + "/vire_dumps/vire_logcat.txt";
        // The returned count is used as the number of trailing characters of fullTitle that name
        // the file.
        int nameLength = VireExceptionActivity.copyFile(directory + VireException.LOGCAT_OUTPUT, fullTitle);
        Button b = (Button) v;
        // Example: with nameLength 15 the button shows vire_logcat.txt, the last 15 characters of
        // the path.
        b.setText(fullTitle.substring(fullTitle.length() - nameLength, fullTitle.length()));
        TextView where = (TextView) activity.findViewById(R.id.sdcardFile);
        where.setText(fullTitle);
        b.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
    }
}
