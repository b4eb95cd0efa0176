package de.prinorel.android;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import de.prinorel.mh.R;

public class NetworkHelper {

  /**
   * Returns true if data connection is available.
   */
  public static boolean isOnline(Context context) {
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    // No active network, or one not yet connected, counts as offline.
    return networkInfo != null && networkInfo.isConnected();
  }

  /**
   * Runs runnable if online. Else shows AlertDialog with 'Ok' as positive and
   * 'Cancel' as negative answer. If 'Ok' is clicked, the runnable is started
   * again.
   *
   * @param context  Context to access application resources
   * @param runnable runnable to run if online
   */
  public static void runIfOnline(final Context context, final Runnable runnable) {
    if (NetworkHelper.isOnline(context)) {
      runnable.run();
    }
    else {
       // Offline, the runnable does not run unless the user retries successfully.
       DialogHelper.showButtonsAlertDialog(context, R.string.alert_no_connection_label,
           R.string.alert_no_connection_msg,
           new Pair<Integer, DialogInterface.OnClickListener>(R.string.alert_ok, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialogInterface, int i) {
               // OK re-checks connectivity. While still offline, the same dialog appears again, so
               // the user can retry until online or press Cancel.
               NetworkHelper.runIfOnline(context, runnable);
             }
           }),
           new Pair<Integer, DialogInterface.OnClickListener>(R.string.alert_cancel, null));
    }
  }
}
