package app.ui;

import android.content.DialogInterface;

import com.gartalin.tools.VireUninstallPreference;

/**
 * Uninstall dialog close listener.
 */
public final class UninstallDialogListener implements DialogInterface.OnClickListener {
  private VireUninstallPreference preference;
    
  /**
   * @param preference same as {@link #preference}
   */
  public UninstallDialogListener(VireUninstallPreference preference) {
    this.preference = preference;
  }
    
  /**
   * Closing the dialog takes no action here, whichever button was pressed.
   */
  @Override
  public final void onClick(DialogInterface dialog, int which) {
  }
}
