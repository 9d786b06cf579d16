/*
 * Builds alert dialogs for the registration flow and a location-settings prompt, and routes their
 * button clicks to a caller-supplied DialogListener. Most methods return an unshown
 * AlertDialog.Builder, so the caller must create and show the dialog; getFeedbackDialog instead
 * returns an already created dialog. Several dialogs inflate a layout and put the caller's text
 * into the TextView with id registration_dialog_sms_number. onPositive receives the clicked button
 * index in most dialogs but the typed email string in the feedback dialog, so a listener shared
 * across them has to check the type of its params.
 */
package unique.packagename.registration;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

public class RegistrationDialogProvider {

	/**
	 * Yes forwards the button index to onPositive and No calls onNegative; the text is skipped if
	 * the inflated layout has no matching TextView.
	 */
	public static AlertDialog.Builder getSmsSendAlertDialog(final Activity activity, final String text, final DialogListener listener) {
		View view = activity.getLayoutInflater().inflate(R.layout.registration_dialog_sms_ask, null);
		TextView numberTxt = (TextView) view.findViewById(R.id.registration_dialog_sms_number);
		if (numberTxt != null) {
			numberTxt.setText(text);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme).setView(view).setPositiveButton(activity.getString(R.string.button_yes), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onPositive(dialog, which);
			}
		}).setNegativeButton(activity.getString(R.string.button_no), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onNegative(dialog);
			}
		});
		return builder;
	}

	public static AlertDialog getFeedbackDialog(final Activity activity, final DialogListener listener) {
		final EditText emailText = new EditText(activity);
		emailText.setHint(activity.getString(R.string.registration_feedback_email_hint));
		AlertDialog dialog = new AlertDialog.Builder(activity, R.style.DialogTheme).setPositiveButton(R.string.button_ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onPositive(dialog, emailText.getText().toString());
			}
		}).create();
		// Message and view are set after create(), which still takes effect because the dialog has
		// not been shown yet.
		dialog.setMessage(activity.getString(R.string.registration_feedback_sending));
		dialog.setView(emailText);
		return dialog;
	}

	/**
	 * Inflates the same layout and fills the same TextView id as getNotRegisteredNumberDialog, so
	 * the two dialogs look alike apart from the text passed in.
	 */
	public static AlertDialog.Builder getCallbackStartDialog(final Activity activity, final String number, final DialogListener listener) {
		View view = activity.getLayoutInflater().inflate(R.layout.registration_dialog_number_create_ask, null);
		TextView numberTxt = (TextView) view.findViewById(R.id.registration_dialog_sms_number);
		if (numberTxt != null) {
			numberTxt.setText(number);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme).setView(view).setPositiveButton(activity.getString(R.string.button_yes), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onPositive(dialog, which);
			}
		}).setNegativeButton(activity.getString(R.string.button_no), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onNegative(dialog);
			}
		});
		return builder;
	}

	public static AlertDialog.Builder getOperationCodeHint(final Activity activity) {
		final String appName = activity.getString(R.string.app_name);
		// The format string receives the app name twice, for two placeholders, and the result is
		// rendered as HTML markup; the dialog has no buttons, so it is dismissed only by
		// cancelling.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme).setMessage(Html.fromHtml(String.format(activity.getString(R.string.activation_hint_operation_code), appName, appName)));

		return builder;
	}

	/**
	 * Package-private; the username string itself becomes the dialog message, and OK forwards the
	 * button index to onPositive.
	 */
	static AlertDialog.Builder getAccountActivatedDialog(Activity activity, String username, final DialogListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme).setMessage(username).setPositiveButton(activity.getString(R.string.button_ok), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onPositive(dialog, which);
			}
		});
		return builder;
	}

	public static AlertDialog.Builder getAccountActivationInProgressDialog(final Activity activity, final DialogListener listener) {
		String appname = activity.getString(R.string.app_name);
		String text = String.format(activity.getString(R.string.registration_activation_by_email), appname);
		// Uses the default theme rather than DialogTheme and is not cancelable, so back or an
		// outside tap cannot close it and OK is the only way out.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false).setMessage(text).setPositiveButton(activity.getString(R.string.button_ok), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onPositive(dialog, which);
			}
		});
		return builder;
	}

	public static AlertDialog.Builder getNotRegisteredNumberDialog(Activity activity, String text, final DialogListener listener) {
		View view = activity.getLayoutInflater().inflate(R.layout.registration_dialog_number_create_ask, null);
		TextView numberTxt = (TextView) view.findViewById(R.id.registration_dialog_sms_number);
		if (numberTxt != null) {
			numberTxt.setText(text);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme).setView(view).setPositiveButton(activity.getString(R.string.button_yes), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onPositive(dialog, which);
			}
		}).setNegativeButton(activity.getString(R.string.button_no), new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onNegative(dialog);
			}
		});
		return builder;
	}

	/**
	 * onPositive takes varargs so each dialog can pass its own payload: the button index in most
	 * dialogs, or the entered email in the feedback dialog.
	 */
	public interface DialogListener {
		public abstract void onPositive(DialogInterface dialog, Object... params);

		public abstract void onNegative(DialogInterface dialog);
	}

 	public static AlertDialog.Builder getEnableGPSDialog(final Activity activity) {
		// Enable opens the system location source settings screen; no listener is involved.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.map_gps_disabled)).setPositiveButton(activity.getString(R.string.map_gps_enable), 
				new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						activity.startActivity(intent);
					}
				}).setNegativeButton(activity.getString(R.string.button_cancel), new OnClickListener() {
					// Empty handler: the dialog closes on the button click itself, so Cancel needs
					// no action.
					public void onClick(DialogInterface dialog, int which) {}
				});
		return builder;
	}
}
