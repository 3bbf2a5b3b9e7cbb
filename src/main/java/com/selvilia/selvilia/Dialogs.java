/*
 * Builds the app's alert dialogs with AlertDialog.Builder: a plain help dialog, two one-time
 * notices whose flags live in the given SharedPreferences, and an error dialog that can pass the
 * error on by email. The one-time notices return null when their flag is already set, so a caller
 * holding the result must allow for null.
 */
package com.selvilia.selvilia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;

/**
 * The app's alert dialogs. Each method shows its dialog and returns it, so the caller can dismiss
 * it when pausing.
 */
public class Dialogs {

	/**
	 * A title and an HTML text with a close button.
	 */
	public static AlertDialog showHelp(Context context, int titleId, int textId) {
		return new AlertDialog.Builder(context)
				.setTitle(titleId)
				.setIcon(R.drawable.icon_information)
				.setMessage(Html.fromHtml(context.getString(textId)))
				.setPositiveButton(R.string.button_close, null)
				.show();
	}

	/**
	 * Shown until it is accepted, which the preferences remember; rejecting it closes the app. It
	 * returns null once accepted.
	 */
	public static AlertDialog showDisclaimer(final Activity activity, final SharedPreferences preferences) {
		if (preferences.getBoolean("disclaimer_accepted", false)) {
			return null;
		}
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.disclaimer_title)
				.setIcon(R.drawable.icon_question)
				.setMessage(Html.fromHtml(activity.getString(R.string.disclaimer_text)))
				.setCancelable(false)
				.setPositiveButton(R.string.button_accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// commit writes at once, so the acceptance is stored before the click
						// returns; the next call then returns null.
						preferences.edit().putBoolean("disclaimer_accepted", true).commit();
					}
				})
				.setNegativeButton(R.string.button_reject, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						activity.finish();
					}
				})
				.show();
	}

	/**
	 * Tells once that the camera has no autofocus; the preferences remember that it was shown.
	 */
	public static AlertDialog showAutofocus(Context context, SharedPreferences preferences) {
		if (preferences.getBoolean("autofocus_shown", false)) {
			return null;
		}
		// The flag is set before the dialog shows, so the notice never comes back, even if it is
		// dismissed unread.
		preferences.edit().putBoolean("autofocus_shown", true).commit();
		return showHelp(context, R.string.autofocus_title, R.string.autofocus_text);
	}

	public static AlertDialog showError(Context context, Error error) {
		return showError(context, error, null, null);
	}

	/**
	 * The error's message under its subject's title, with a close button, an Email button that
	 * hands the report to a mail app and, when buttonText is given, a button of its own.
	 */
	public static AlertDialog showError(final Context context, final Error error, String buttonText, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(error.getSubject().getTitle())
				.setIcon(R.drawable.icon_error)
				.setMessage(Html.fromHtml(error.getMessage()))
				.setPositiveButton(R.string.button_close, null)
				.setNeutralButton(R.string.button_email, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// fromHtml(...).toString() drops the markup, so the mail carries plain
						// text; the error and the stack trace follow, each after a blank line,
						// only when not null.
						StringBuilder report = new StringBuilder(Html.fromHtml(error.getMessage()).toString());
						if (error.getError() != null) {
							report.append("\n\n").append(error.getError());
						}
						if (error.getStackTrace() != null) {
							report.append("\n\n").append(error.getStackTrace());
						}
						Intent intent = new Intent(Intent.ACTION_SEND);
						// The message/rfc822 type asks for apps that send mail, and the chooser
						// lets the user pick one.
						intent.setType("message/rfc822");
						intent.putExtra(Intent.EXTRA_SUBJECT, error.getSubject().getTitle());
						intent.putExtra(Intent.EXTRA_TEXT, report.toString());
						context.startActivity(Intent.createChooser(intent, context.getString(R.string.button_email)));
					}
				});
		// Without buttonText the listener is ignored, and the dialog has only Close and Email.
		if (buttonText != null) {
			builder.setNegativeButton(buttonText, listener);
		}
		return builder.show();
	}
}
