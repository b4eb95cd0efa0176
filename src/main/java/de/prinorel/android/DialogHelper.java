/*
 * Builds and shows AlertDialogs from string resource ids: plain alerts with up to three buttons, a
 * list picker and a text-input prompt. Buttons are described as pairs of a string resource id and
 * a click listener; the resource-id overloads resolve the texts and then delegate to
 * createAlertDialog, which does the button mapping. Results reach the caller through the small
 * listener interfaces declared here, either the selected list index or the entered text.
 */
package de.prinorel.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.util.Pair;
import android.widget.EditText;

import de.prinorel.mh.R;
import de.obvetec.util.Strings;

public class DialogHelper {

  /**
   * A null listener makes the button only close the dialog, so this pair can be passed in any
   * button slot to offer a plain cancel.
   */
  public static final Pair<Integer ,android.content.DialogInterface.OnClickListener> DEFAULT_CANCEL_DIALOG_LISTENER =
     new  Pair<Integer, DialogInterface.OnClickListener>(R.string.alert_cancel, null);

  public static void showAlertDialog(Context context, int labelId, int msgId, Object... formatParams) {
    String label = context.getResources().getString(labelId);
    // formatParams are substituted into the message only, never into the title.
    String msg = context.getResources().getString(msgId, formatParams);
    // Calls the varargs overload with no buttons, so the dialog gets the default OK button.
    DialogHelper.showAlertDialog(context, label, msg);
  }

  public static void showButtonsAlertDialog(Context context, int labelId, int msgId, Pair<Integer, android.content.DialogInterface.OnClickListener>... buttonConfigs) {
    String label = context.getResources().getString(labelId);
    // Unlike showAlertDialog, the message is taken as it is, without format parameters.
    String msg = context.getResources().getString(msgId);
    DialogHelper.showAlertDialog(context, label, msg, buttonConfigs);
  }

  public static void showAlertDialog(Context context, String label, String msg, Pair<Integer, android.content.DialogInterface.OnClickListener>... buttonConfigs) {
    AlertDialog alertDialog = createAlertDialog(context, label, msg, buttonConfigs);
    alertDialog.show();
  }

  /**
   * Creates an AlertDialog but does not show it.
   */
  public static AlertDialog createAlertDialog(Context context, String label, String msg, Pair<Integer, android.content.DialogInterface.OnClickListener>... buttonConfigs) {
    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
    alertDialog.setTitle(label);
    alertDialog.setMessage(msg);
    // Buttons map by position: index 0 goes to setButton, 1 to setButton2 and 2 to setButton3; any
    // pair after the third falls into the default case and is skipped.
    if (buttonConfigs.length > 0) {
      for (int i = 0; i < buttonConfigs.length; i++) {
        Pair<Integer, DialogInterface.OnClickListener> buttonConfig = buttonConfigs[i];
        // The pair's first value is a string resource id, resolved here to the button label.
        String buttonLabel = context.getResources().getString(buttonConfig.first);
        switch (i) {
          case 0:
            alertDialog.setButton(buttonLabel, buttonConfig.second);
            break;
          case 1:
            alertDialog.setButton2(buttonLabel, buttonConfig.second);
            break;
          case 2:
            alertDialog.setButton3(buttonLabel, buttonConfig.second);
            break;
          default:
            break;
        }
      }
    }
    else {
      // With no button configs, a single OK button without a listener is added so the dialog can
      // still be closed.
      alertDialog.setButton("OK", (DialogInterface.OnClickListener) null);
    }
    return alertDialog;
  }

  public static void showSelectDialog(Context activity, Integer label, int itemListId, final ItemClickedListener itemListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    if (label != null) {
      builder.setTitle(label);
    }
    builder.setItems(itemListId, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialogInterface, int i) {
        // The listener receives the zero-based index of the clicked entry in the itemListId array.
        itemListener.itemClicked(i);
      }
    });

    builder.setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }

  public interface ItemClickedListener {
    public void itemClicked(int position);
  }

  public static AlertDialog showEditTextLineAlert(Context activity, Integer labelId, Integer messageId, String editText, final OnTextInputListener onTextInput) {
    return showEditTextAlert(activity, labelId, messageId, editText, true, onTextInput);
  }

  public static AlertDialog showEditTextAlert(Context activity, Integer labelId, Integer messageId, String editText, final OnTextInputListener onTextInput) {
    return showEditTextAlert(activity, labelId, messageId, editText, false, onTextInput);
  }

  private static AlertDialog showEditTextAlert(Context activity, Integer labelId, Integer messageId, String editText, boolean singleLine, final OnTextInputListener onTextInput) {
    AlertDialog.Builder alert = new AlertDialog.Builder(activity);

    if (labelId != null) {
      alert.setTitle(labelId);
    }
    if (messageId != null) {
      alert.setMessage(messageId);
    }

    final EditText input = new EditText(activity);
    // The public overloads choose the mode: the line variant passes true, the other false to allow
    // several lines.
    input.setSingleLine(singleLine);
    input.setText(editText);
    alert.setView(input);

    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        Editable editable = input.getText();
        String text = editable.toString();
        // The dialog is dismissed before the callback runs, and the text passes through
        // Strings.nullIfEmpty before it reaches the listener.
        dialog.dismiss();
        onTextInput.onTextInput(Strings.nullIfEmpty(text));
      }
    });

    alert.setNegativeButton(android.R.string.cancel, null);
    return alert.show();
  }

  public interface OnTextInputListener {
    public void onTextInput(String value);
  }
}
