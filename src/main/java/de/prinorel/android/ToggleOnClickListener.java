package de.prinorel.android;

import android.view.View;
import android.widget.TextView;

/**
 * A OnClickListener which toggles the text of an text view between two predefined texts. If text is changed by this OnClickListener,
 * tag is set. If tag is not set, the first text is shown.
 */
public class ToggleOnClickListener implements View.OnClickListener {

  public interface TextCreator {
    public String createText();
  }

  /**
   * The TextView's tag holds the toggle state. Null means mainText is shown; Boolean.TRUE means
   * the second text is shown. Other uses of this view's tag change the toggle state.
   */
  private TextView textView;
  private String mainText;
  private String secondText;
  private TextCreator secondCreator;

  /**
   * Initilizes ToggleOnClickListener
   *
   * @param textView   View to change text on
   * @param mainText   text to display if not toggled yet (Tag of TextView is not set)
   * @param secondText text to display if toggled (Tag of TextView is set)
   */
  public ToggleOnClickListener(TextView textView, String mainText, String secondText) {
    this.textView = textView;
    this.mainText = mainText;
    this.secondText = secondText;
  }

  /**
   * Initilizes ToggleOnClickListener
   *
   * @param textView     View to change text on
   * @param mainText     text to display if not toggled yet (Tag of TextView is not set)
   * @param secondCreator provides second text
   */
  public ToggleOnClickListener(TextView textView, String mainText, TextCreator secondCreator) {
    this.textView = textView;
    this.mainText = mainText;
    this.secondCreator = secondCreator;
  }

  @Override
  public void onClick(View view) {
    if (textView.getTag() == null) {
      if (secondCreator != null) {
        // The creator is asked on every switch to the second text, so it can give a fresh value
        // each time.
        secondText = secondCreator.createText();
      }
      textView.setText(secondText);
      textView.setTag(Boolean.TRUE);
    }
    else {
      textView.setText(mainText);
      textView.setTag(null);
    }
  }

  /**
   * The new main text appears right away only when the view is untoggled. Otherwise it appears on
   * the next click.
   */
  public void updateMainText(String mainText) {
    this.mainText = mainText;
    if (textView.getTag() == null) {
      textView.setText(mainText);
    }
  }

  /**
   * Sets the mainText to the text view and registeres a new toogle listener. You must be careful if you have a reference
   * to the fist listener, as the first listener ist only notified about updates to the mainText created after this
   * registration.
   *
   * @param textView    View to set text
   * @param mainText    main text
   * @param secondText  second text
   * @return listener or null if no secondText was supplied.
   */
  public static View.OnClickListener registerToggleText(TextView textView, String mainText, String secondText) {
    ToggleOnClickListener result = null;
    textView.setText(mainText);
    // With no second text, only the text is set. Any click listener already on the view stays
    // attached.
    if (secondText != null) {
      // Clearing the tag makes the new listener start from mainText even if an earlier listener
      // left the view toggled.
      textView.setTag(null);
      result = new ToggleOnClickListener(textView, mainText, secondText);
      textView.setOnClickListener(result);
    }
    return result;
  }

  /**
   * Sets the mainText to the text view and registers a new toggle listener. You should be careful if you have a reference
   * to the fist listener, as the first listener ist only notified about updates to the mainText created after this
   * registration.
   *
   * @param textView    View to set main with
   * @param mainText    Main text
   * @param secondCreator Provides the second text if needed.
   * @return listener or null if no secondText was supplied.
   */
  public static ToggleOnClickListener registerToggleText(TextView textView, String mainText, TextCreator secondCreator) {
    ToggleOnClickListener result = null;
    textView.setText(mainText);
    // With a null creator, only the text is set and any existing click listener stays attached.
    if (secondCreator != null) {
      textView.setTag(null);
      result = new ToggleOnClickListener(textView, mainText, secondCreator);
      textView.setOnClickListener(result);
    }
    return result;
  }

}
