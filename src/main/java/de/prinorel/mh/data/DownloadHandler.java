/*
 * Runs a content update for the app's data package and applies it to the POI database. runDownload
 * rejects a start while the static downloadRunning flag is set, offers a retry when offline, shows
 * a non-cancelable progress dialog, refreshes the purchase packages and asks for confirmation if
 * the package has expired. startDownload then requests the changes since the stored last update
 * time and asks the user to start. executeDownload sets the flag and passes a new DownloadHandler
 * to loadContentList as its callback. That instance needs setSize first, because it opens the
 * DatabaseUpdater; loadData then imports or deletes items, and finished or error clears the flag
 * and closes the updater.
 */
package de.prinorel.mh.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import de.prinorel.android.DialogHelper;
import de.prinorel.android.MessageService;
import de.prinorel.android.NetworkHelper;
import de.prinorel.cdf.client.ContentServer;
import de.prinorel.cdf.client.PurchasePackageAccess;
import de.prinorel.cdf.client.data.AppContent;
import de.prinorel.cdf.client.data.PurchasePackage;
import de.prinorel.mh.ApplicationInfo;
import de.prinorel.mh.MHApplication;
import de.prinorel.mh.MHApplicationInfo;
import de.prinorel.mh.R;
import de.prinorel.mh.activities.Preferences;
import de.obvetec.util.DateFormatter;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DownloadHandler implements PurchasePackageAccess.ContentListHandler
{
    private static final String LOG_TAG = "DownloadHandler";

    private final DatabaseUpdater updater;
    private final ProgressDialog progressDialog;
    private final Handler handler;
    private final Context windowContext;

    /**
     * Shared by every instance and by the static entry points. It is set in executeDownload and
     * cleared in finished, in error, or when loading did not start; while it is true, runDownload
     * only shows a toast.
     */
    public static boolean downloadRunning = false;

    public DownloadHandler(ProgressDialog progressDialog, Context windowContext)
    {
        this.progressDialog = progressDialog;
        this.windowContext = windowContext;
        // A Handler created with no arguments binds to the looper of the constructing thread, so
        // error() can post its dialog back to that thread.
        handler = new Handler();
        // The updater is created closed; setSize opens it and finished or error close it.
        updater = new DatabaseUpdater(windowContext);
    }

    public static void runDownload(final Activity parentActivity)
    {
        if (downloadRunning)
            Toast.makeText(parentActivity, R.string.update_running, Toast.LENGTH_LONG).show();
        else if (!NetworkHelper.isOnline(parentActivity))
        {
            // The OK button re-enters runDownload, so the connectivity check repeats until the
            // device is online or the user cancels.
            Pair okButton = new Pair<Integer, DialogInterface.OnClickListener>(R.string.alert_ok,
                                                                               new DialogInterface.OnClickListener()
                                                                               {
                                                                                   public void onClick(DialogInterface dialogInterface,
                                                                                                       int i)
                                                                                    {
                                                                                        runDownload(parentActivity);
                                                                                    }
                                                                                });

            DialogHelper.showButtonsAlertDialog(parentActivity,
                               R.string.alert_no_connection_label, R.string.alert_no_connection_msg,
                                okButton, DialogHelper.DEFAULT_CANCEL_DIALOG_LISTENER);
        }
        else
        {
            // The dialog is shown at once and stays up through the confirmation dialogs, so every
            // early exit below has to dismiss it.
            final ProgressDialog loadDialog = createProgressDialog(parentActivity);

            PurchasePackages purchasePackages = ApplicationInfo.getPurchasePackages();
            try
            {
                // The package data is refreshed before its expiry is read; on an IOException the
                // whole run aborts with an error dialog.
                purchasePackages.updateAll();
            }
            catch (IOException ioe)
            {
                loadDialog.dismiss();
                DialogHelper.showAlertDialog(parentActivity, R.string.error, R.string.error_message_pattern, ioe.getMessage());
                return;
            }

            final PurchasePackage downloadPackage = purchasePackages.getPackageData(MHApplicationInfo.getDataPackageName());
            // An expired package is still downloaded, but only after the user confirms with OK.
            if (downloadPackage.isExpired())
            {
                String title = parentActivity.getResources().getString(R.string.update_expired_label);
                String msg = parentActivity.getResources().getString(R.string.update_expired_message,
                                                                      DateFormatter.format(downloadPackage.getExpiresTime()));

                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        startDownload(downloadPackage, loadDialog, parentActivity);
                    }
                };

                DialogHelper.showAlertDialog(parentActivity, title, msg, new Pair(R.string.alert_ok, yesListener));
            }
            else
                startDownload(downloadPackage, loadDialog, parentActivity);
        }
    }

    private static void startDownload(final PurchasePackage downloadPackage, final ProgressDialog loadDialog, final Activity parentActivity
                                    )
    {
        MHApplication.assureDeviceId();

        List<Map<String, Object>> contentList;
        try
        {
            // Asks only for changes since the stored last update time, which finished() advances,
            // so a successful run makes the next run fetch only newer changes.
            contentList = ContentServer.getInstance()
                                       .requestAppContentUpdate(downloadPackage.getDocumentId(), Preferences.getLastUpdateTime());
        }
        catch (Exception e)
        {
            loadDialog.dismiss();
            DialogHelper.showAlertDialog(parentActivity, R.string.error, R.string.error_message_pattern, e.getMessage());
            return;
        }
        // A null or empty list and a first entry with zero items both end in the same "no update
        // data" dialog.
        if (contentList == null || contentList.size() == 0)
        {
            loadDialog.dismiss();
            DialogHelper.showButtonsAlertDialog(parentActivity,
                                R.string.alert_no_update_data_label, R.string.alert_no_update_data_msg);
        }
        else
        {
            // Only the first map of the returned list is used.
            final AppContent appContent = new AppContent(contentList.get(0));
            if (appContent.getContentListSize() == 0)
            {
                loadDialog.dismiss();
                DialogHelper.showButtonsAlertDialog(parentActivity,
                                R.string.alert_no_update_data_label, R.string.alert_no_update_data_msg);
            }
            else
            {
                // The maximum is set to the item count before the user confirms; OK continues in
                // executeDownload, and Cancel only dismisses the dialog.
                loadDialog.setMax(appContent.getContentListSize());
                String title = parentActivity.getResources().getString(R.string.alert_start_download_label);
                String msg = parentActivity.getResources()
                                    .getString(R.string.alert_start_download_msg, appContent.getContentListSize());

                Pair okButton = new Pair<Integer, DialogInterface.OnClickListener>(R.string.alert_ok,
                                                                                   new DialogInterface.OnClickListener()
                                                                                   {
                                                                                       public void onClick(DialogInterface dialogInterface, int i)
                                                                                       {
                                                                                           executeDownload(downloadPackage, appContent, loadDialog, parentActivity);
                                                                                       }
                                                                                   });
                Pair cancelButton = new Pair<Integer, DialogInterface.OnClickListener>(R.string.alert_cancel,
                                                                                   new DialogInterface.OnClickListener()
                                                                                   {
                                                                                       public void onClick(DialogInterface dialogInterface, int i)
                                                                                       {
                                                                                           loadDialog.dismiss();
                                                                                       }
                                                                                   });

                DialogHelper.showAlertDialog(parentActivity, title, msg, okButton, cancelButton);
            }
        }
    }

    /**
     * The dialog is made non-cancelable so it cannot be dismissed by the user while the download
     * runs, and it is already showing when returned.
     */
    public static ProgressDialog createProgressDialog(Context context)
    {
        ProgressDialog loadDialog = new ProgressDialog(context);

        loadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        String label = context.getResources().getString(R.string.update_dialog_label);
        loadDialog.setMessage(label);
        loadDialog.setCancelable(false);
        loadDialog.show();
        return loadDialog;
    }

    /**
     * Resets the maximum to the size reported by the loader and opens the updater, so this call
     * must precede any loadData call.
     */
    public void setSize(int size)
    {
        progressDialog.setMax(size);
        updater.open();
    }

    /**
     * The bar is advanced before the item is processed, so progress counts every handled item,
     * including deletions and failed imports. For example, three items, one of which throws
     * ParseException, leave the progress at 3.
     */
    public void loadData(AppContent.ContentListItem contentListItem)
    {
        progressDialog.incrementProgressBy(1);
        if (contentListItem.isDeleted())
            updater.deletePOI((Integer)contentListItem.getListItemData().get("poi_id"));
        else
            try
            {
                updater.importPOI(contentListItem.getListItemData());
            }
            catch (ParseException pe)
            {
                // A parse failure is shown as a toast and loadData returns normally instead of
                // throwing.
                MessageService.showToastMessage(Toast.LENGTH_LONG, R.string.error_with_message, pe.getMessage());
            }
    }

    public void finished(Date updateTime)
    {
        // Area values are recalculated once, after all imports and deletions, not per item.
        updater.calculateAreaValues();
        // The update time is stored only on success; after error() the next run asks again from
        // the old time.
        Preferences.setLastUpdateTime(updateTime);
        downloadRunning = false;
        progressDialog.dismiss();
        // The toast reports the number of items handled, which is the progress value reached in
        // loadData.
        MessageService.showToastMessage(Toast.LENGTH_LONG, R.string.update_finished, progressDialog.getProgress());
        updater.close();
    }

    public void error(final Throwable e)
    {
        Log.e(LOG_TAG, e.getMessage(), e);

        downloadRunning = false;
        progressDialog.dismiss();

        //	this must be executed in the context of the UI thread
        handler.post(new Runnable()
        {
            public void run()
            {
                // windowContext is the activity given to executeDownload, which the alert dialog
                // needs as its window context.
                DialogHelper.showAlertDialog(windowContext, R.string.update_error_label, R.string.error_message_pattern,e.getMessage());
            }
        });

        updater.close();
    }

    /**
     * When loading did not start, because loadContentList returned false or threw, this method
     * resets the flag and dismisses the dialog itself. Otherwise that cleanup is left to finished
     * or error on the new handler.
     */
    public static void executeDownload(PurchasePackage downloadPackage, AppContent appContent,
                                       final ProgressDialog loadDialog, Activity parentActivity)
    {
        boolean loadStarted = false;
        PurchasePackages purchasePackages = ApplicationInfo.getPurchasePackages();
        String message = null;
        try
        {
            // Set before loadContentList so that a second runDownload during loading is rejected.
            downloadRunning = true;
            //  download all content changes
            PurchasePackageAccess.ContentListHandler handler = new DownloadHandler(loadDialog, parentActivity);
            loadStarted = purchasePackages.loadContentList(downloadPackage, appContent, Preferences.getLastUpdateTime(), handler);
            if (!loadStarted)
            {
                // Uses the context registered with MessageService to read the string, not the
                // activity.
                Context appContext = MessageService.getRegisteredContext();
                message = appContext.getResources().getString(R.string.update_no_data);
            }
        }
        catch (Exception e)
        {
            message = e.getMessage();
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        if (!loadStarted)
        {
            downloadRunning = false;
            loadDialog.dismiss();
        }
        // message is either the "no data" text or the exception message, and it is shown as a
        // toast.
        if (message != null)
            MessageService.showToastMessage(message);
    }
}
