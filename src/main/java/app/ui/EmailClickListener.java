/*
 * Button handler of the exception screen that offers the saved logcat dump for sending by email.
 * It reads the recipient and subject from the activity's views, attaches the dump file under the
 * given directory, tints the pressed button green and opens an app chooser titled with the
 * button's text.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartalin.engine.R;
import com.gartalin.engine.VireException;
import com.gartalin.engine.VireExceptionActivity;

import java.io.File;

public final class EmailClickListener implements View.OnClickListener {
    private String directory;
    private VireExceptionActivity activity;

    public EmailClickListener(VireExceptionActivity a, String dir) {
        activity = a;
        directory = dir;
    }

    @Override
    public final void onClick(View v) {
        // Sends the logcat dump to the address shown in the layout, with the deadlock as subject.
        TextView address = (TextView) activity.findViewById(R.id.email);
        TextView subject = (TextView) activity.findViewById(R.id.exceptionSubject);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // EXTRA_EMAIL takes an array of addresses; here it holds exactly one.
        send.putExtra(Intent.EXTRA_EMAIL, new String[] { address.getText().toString() });
        send.putExtra(Intent.EXTRA_SUBJECT, subject.getText().toString());
        // No separator is added here, so directory and LOGCAT_OUTPUT must join into the file path
        // as they stand.
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(directory + VireException.LOGCAT_OUTPUT)));
        Button b = (Button) v;
        b.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
        activity.startActivity(Intent.createChooser(send, b.getText()));
    }
}
