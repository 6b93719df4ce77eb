/*
 * Custom dialog built from its own layout, with a title, optional icon, message and up to three
 * text buttons; setters collect the texts, and they are applied when the dialog is first created.
 * Button taps are mapped to the standard DialogInterface button codes and passed to one listener,
 * and then the dialog is dismissed. When a hide key is given, a checkbox lets the user store the
 * chosen button in private preferences; later show() calls then replay that choice to the listener
 * instead of displaying anything. A static helper builds a one-button error dialog that can also
 * finish the activity.
 */
package org.fenrenex.trailblazer.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.fenrenex.logging.G4ALogger;
import org.fenrenex.logging.LogLevel;
import org.fenrenex.trailblazer.R;
import org.fenrenex.trailblazer.android.debug.ReportActivity;

public class TrailblazerDialog extends Dialog {

	private static final G4ALogger LOG = G4ALogger.getLogger(TrailblazerDialog.class, LogLevel.INFO);

	/**
	 * Name of the private preferences file that holds remembered choices, each keyed by hideKey
	 * plus ".hidden".
	 */
	private static final String DIALOG_PREFS = "dialog";

	private TextView positive;

	private TextView neutral;

	private TextView negative;

	private String titleText;

	private String messageText;

	private Drawable icon;

	private String positiveText;

	private String negativeText;

	private String neutralText;

	/**
	 * Null turns off the remember-choice feature: the checkbox panel is hidden and show() never
	 * skips.
	 */
	private String hideKey;

	/**
	 * Receives the button code; it must be set before show() for a remembered choice to be
	 * delivered.
	 */
	private OnClickListener listener;

	/**
	 * With close true, back and outside touches cannot dismiss the dialog, and its only button
	 * finishes the activity.
	 */
	public static void showError(final Activity activity, final String errorText, boolean close) {
		final TrailblazerDialog dialog = new TrailblazerDialog(activity);
		dialog.setTitle(activity.getResources().getString(R.string.error_dialog_title));
		dialog.setMessage(errorText);
		dialog.setNegative(R.string.error_dialog_close);
		if (close) {
			dialog.setCancelable(false);
			dialog.setDialogOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					LOG.info("click received, shutting down activity");
					activity.finish();
				}
			});
		}

		dialog.show();
	}

	public TrailblazerDialog(final Activity activity) {
		this(activity, null, false);
	}

	public TrailblazerDialog(final Activity activity, String hideKey, boolean resetHidden) {
		// Cancelable with no cancel listener, so cancelling just closes the dialog without
		// reaching the click listener.
		super(activity, true, (DialogInterface.OnCancelListener) null);
		setOwnerActivity(activity);
		this.hideKey = hideKey;
		// resetHidden clears any stored choice, so the next show() displays the dialog again.
		if (hideKey != null && resetHidden) {
			final SharedPreferences.Editor editor = getContext().getSharedPreferences(DIALOG_PREFS, Context.MODE_PRIVATE).edit();
			editor.remove(hideKey + ".hidden");
			editor.apply();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs on the first show(), so every setter must be called before that; text changed later
		// is not applied to the views.
		super.onCreate(savedInstanceState);
		// The window feature must be requested before content is set, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog);

		((TextView) findViewById(R.id.dialogTitle)).setText(titleText);

		if (icon != null) {
			final ImageView iconWidget = findViewById(R.id.dialogIcon);
			iconWidget.setVisibility(View.VISIBLE);
			iconWidget.setImageDrawable(icon);
		}
		((TextView) findViewById(R.id.dialogMessage)).setText(messageText);
		findViewById(R.id.dialogHidePanel).setVisibility(hideKey == null ? View.GONE : View.VISIBLE);

		positive = findViewById(R.id.dialogPositiveButton);
		if (positiveText == null) {
			positive.setVisibility(View.GONE);
		} else {
			positive.setText(positiveText);
		}
		neutral = findViewById(R.id.dialogNeutralButton);
		if (neutralText == null) {
			neutral.setVisibility(View.GONE);
		} else {
			neutral.setText(neutralText);
		}
		negative = findViewById(R.id.dialogNegativeButton);
		if (negativeText == null) {
			// The negative button becomes INVISIBLE rather than GONE, so it keeps its space in the
			// button row, unlike the other two.
			negative.setVisibility(View.INVISIBLE);
		} else {
			negative.setText(negativeText);
		}

		// One handler serves all three buttons and tells them apart by identity.
		final View.OnClickListener clickListener = this::onClick;

		positive.setOnClickListener(clickListener);
		neutral.setOnClickListener(clickListener);
		negative.setOnClickListener(clickListener);
		LOG.info("accept and cancel onClick listeners set");

		positive.setBackgroundResource(R.drawable.button_background);
		negative.setBackgroundResource(R.drawable.button_background);

	}

	public void setDialogOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}

	private void onClick(final View v) {
		// Positive maps to -1, neutral to -3, and any other view to -2, matching
		// DialogInterface.BUTTON_POSITIVE, BUTTON_NEUTRAL and BUTTON_NEGATIVE.
		final int which;
		if (v == positive) {
			which = -1;
		} else if (v == neutral) {
			which = -3;
		} else {
			which = -2;
		}
		LOG.info("onClick, listener: %b", listener != null);

		// remember the chosen button so later show() calls can skip the dialog
		if (hideKey != null && ((CheckBox) findViewById(R.id.dialogHideBox)).isChecked()) {
			final SharedPreferences.Editor editor = getContext().getSharedPreferences(DIALOG_PREFS, Context.MODE_PRIVATE).edit();
			editor.putInt(hideKey + ".hidden", which);
			editor.apply();
		}
		
		// The choice is stored before the listener runs, and dismissal comes after it, so the
		// listener still sees the dialog showing.
		if (listener != null) {
			listener.onClick(this, which);
		}
		dismiss();
	}

	@Override
	public void setTitle(final int resId) {
		super.setTitle(resId);
		// Keeps a string copy because onCreate fills the custom title view from titleText, not
		// from the window title.
		titleText = getContext().getResources().getString(resId);
	}

	public void setTitle(final String titleText) {
		this.titleText = titleText;
	}

	public void setIcon(final Drawable icon) {
		this.icon = icon;
	}

	public void setMessage(final int resId) {
		messageText = getContext().getResources().getString(resId);
	}

	public void setMessage(final String titleText) {
		this.messageText = titleText;
	}

	public void setPositive(final int resId) {
		positiveText = getContext().getResources().getString(resId);
	}

	public void setPositive(final String titleText) {
		this.positiveText = titleText;
	}

	public void setNegative(final int resId) {
		negativeText = getContext().getResources().getString(resId);
	}

	public void setNegative(final String titleText) {
		this.negativeText = titleText;
	}

	public void setNeutral(final String titleText) {
		this.neutralText = titleText;
	}

	public void setNeutral(final int resId) {
		neutralText = getContext().getResources().getString(resId);
	}

	@Override
	public void show() {
		// A stored choice skips display: the listener gets the remembered code and the dialog is
		// never shown, so without a listener nothing happens at all.
		if (hideKey != null) {
			// 0 is no button code, so it means nothing is stored.
			final int hidden = getContext().getSharedPreferences(DIALOG_PREFS, Context.MODE_PRIVATE).getInt(hideKey + ".hidden", 0);
			if (hidden != 0) {
				if (listener != null) {
					listener.onClick(this, hidden);
				}
				return;
			}
		}
		super.show();
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press on Back opens ReportActivity for the owner activity and the dialog's root
		// view and consumes the event; other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ReportActivity.startReportActivity(getOwnerActivity(), findViewById(R.id.root));
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}

}
