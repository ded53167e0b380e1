/*
 * Click handler that joins the title and the current trace text with a slash and passes the joined
 * string to copyFile together with the thread-trace path. The returned length is used to split the
 * joined string between the button and the trace view. The button is then tinted green.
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

public final class StackTraceClickListener implements View.OnClickListener {
    private String title, directory;
    private VireExceptionActivity activity;

    public StackTraceClickListener(VireExceptionActivity a, String t, String dir) {
        activity = a;
        title = t;
        directory = dir;
    }

    @Override
    public final void onClick(View v) {
        TextView stackTrace = (TextView) activity.findViewById(R.id.stackTrace);
        int index = title.length();
        String fullTitle = title + "/" + stackTrace.getText().toString();
        int traceLength = VireExceptionActivity.copyFile(directory + VireException.THREAD_TRACE_OUTPUT, fullTitle);
        Button b = (Button) v;
        // With title "ab" and trace "xyz12", the joined string is "ab/xyz12"; a returned length of
        // 2 puts "12" on the button and "xyz" in the view. The length must lie between 0 and the
        // trace length.
        b.setText(fullTitle.substring(fullTitle.length() - traceLength, fullTitle.length()));
        stackTrace.setText(fullTitle.substring(index + 1, fullTitle.length() - traceLength));
        b.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
    }
}
