/*
 * Shows Toast messages by routing them through a Service: static helpers build an intent carrying
 * the text and an optional duration and start this service with the context stored by
 * registeredContext, and the service shows the toast when the intent arrives. That context must be
 * registered before any showToastMessage call, since each helper uses it directly.
 */
package de.prinorel.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

public class MessageService extends Service {

	public static final String ACTION_DISPLAY_TOAST_MSG = "de.prinorel.android.DISPLAY_TOAST_MSG";

	private static final String TOAST_MSG = "TOAST_MSG";
	private static final String TOAST_LENGTH = "TOAST_LENGTH";

  private static Context registeredContext = null;

  public static void registeredContext(Context registeredContext) {
    MessageService.registeredContext = registeredContext;
  }

  public static Context getRegisteredContext() {
    return registeredContext;
  }

  @Override
	public IBinder onBind(Intent arg0) {
		// binding is not supported
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent carries nothing to show, so it is ignored.
		if (intent != null) {
			this.handleCommand(intent, startId);
		}
	}

	public void handleCommand(Intent intent, int startId) {
    String action = intent.getAction();
		if (ACTION_DISPLAY_TOAST_MSG.equals(action)) {
			String msg = intent.getStringExtra(TOAST_MSG);
      // Without a TOAST_LENGTH extra, as sent by the one-argument showToastMessage, the toast uses
      // the long duration.
      int length = intent.getIntExtra(TOAST_LENGTH, Toast.LENGTH_LONG);
      Toast toast = Toast.makeText(this, msg, length);
			toast.show();
		}
	}

	public static void showToastMessage(String msg) {
	  Intent intent = createMsgIntent(msg);
		registeredContext.startService(intent);
	}

	public static void showToastMessage(int toastLength, String msg) {
    Intent intent = createMsgIntent(msg);
    intent.putExtra(TOAST_LENGTH, toastLength);
    registeredContext.startService(intent);
  }

	public static void showToastMessage(int toastLength, int msgId, Object... formatParams) {
    Context appCtx = registeredContext;
    String msg = appCtx.getResources().getString(msgId, formatParams);

    Intent intent = createMsgIntent(msg);
    intent.putExtra(TOAST_LENGTH, toastLength);
    appCtx.startService(intent);
  }

  private static Intent createMsgIntent(String msg) {
    Intent intent = new Intent(ACTION_DISPLAY_TOAST_MSG);
    // Naming this class explicitly makes the intent start this service rather than being resolved
    // by its action alone.
    intent.setClass(getRegisteredContext(), MessageService.class);
    intent.putExtra(TOAST_MSG, msg);
    return intent;
  }
}
