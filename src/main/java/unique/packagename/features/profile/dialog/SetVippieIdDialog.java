/*
 * Shows a dialog in which the user types an ID that is checked on every edit, with the OK button
 * enabled only while the current text passes the check. The title, subtitle and hint are formatted
 * with the app name. The caller attaches its own OK handler and reads the trimmed input with
 * getUserInputName. It can then swap the OK button for the progress bar while a request runs, and
 * show a returned error on the field through setHintMsg.
 */
package unique.packagename.features.profile.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.ui.CustomAlertDialog;
import unique.packagename.util.CustomTextWatcher;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VippieUserUtil;

/**
 * Dialog to set vippie id of user.
 */
public class SetVippieIdDialog extends CustomAlertDialog {

    EditText vippieIdEditText;
    TextInputLayout vippieIdInputLayout;
    Activity mContext;
    private ProgressBar setVippieIdProgress;
    private TextView subTitle;

    public SetVippieIdDialog(final Activity context) {
        super(context);

        mContext = context;
        initView();
    }


    private void initView() {

        // The title string takes the app name as its format argument, as do the subtitle and hint
        // below.
        setCustomTitle(mContext.getString(R.string.set_vippie_id_dialog_title, mContext.getText(R.string.app_name)));

        View content = setView(R.layout.set_vippie_id_dialog);
        vippieIdEditText = (EditText) content.findViewById(R.id.value_et);
        vippieIdInputLayout = (TextInputLayout) content.findViewById(R.id.value_til);
        setVippieIdProgress = (ProgressBar) content.findViewById(R.id.set_vippie_id_progress_bar);
        subTitle = (TextView) content.findViewById(R.id.dialog_subtitle);
        subTitle.setText(String.format(mContext.getString(R.string.profile_username_alert), mContext.getString(R.string.app_name)));

        vippieIdInputLayout.setHint(mContext.getString(R.string.set_vippie_id_dialog_hint, mContext.getText(R.string.app_name)));

        vippieIdEditText.addTextChangedListener(new CustomTextWatcher(mContext) {

            @Override
            public boolean isTextValid(String string) {
                // Empty or null input is never valid, and it leaves invalidHintText unchanged from
                // the previous check.
                boolean isValid = false;
                if (!StringUtils.isNullOrEmpty(string)) {
                    // The result is a string resource id that serves as both the verdict and the
                    // message shown to the user.
                    int result = VippieUserUtil.isVippieIdValidWithExplain(string);
                    isValid = R.string.set_username_msg_username_correct == result;
                    String appName = mContext.getString(R.string.app_name);
                    // The app name is passed twice, filling whichever placeholders the chosen
                    // message uses.
                    invalidHintText = mContext.getString(result, appName, appName);
                }
                return isValid;
            }

            @Override
            protected int getValidTextColor() {
                return Color.BLACK;
            }

            @Override
            public EditText getEditText() {
                return vippieIdEditText;
            }

            @Override
            public void onValidText() {
                vippieIdInputLayout.setError(null);
                vippieIdInputLayout.setErrorEnabled(false);
                // OK is enabled only in this branch and disabled again by onInValidText, so its
                // state follows the latest validation.
                buttonOK.setEnabled(true);

            }

            @Override
            public void onInValidText() {
                vippieIdInputLayout.setErrorEnabled(true);
                vippieIdInputLayout.setError(invalidHintText);
                buttonOK.setEnabled(false);
            }
        });


        setDialogActionsVisibility(true);
    }


    /**
     * Resolves the resource and shows it as the field's error. It leaves the OK button as it is.
     */
    public void setHintMsg(int resource) {
        setHintMsg(mContext.getString(resource));
    }


    private void setHintMsg(String msg) {
        vippieIdInputLayout.setErrorEnabled(true);
        vippieIdInputLayout.setError(msg);
    }


    public void setOkBtnListener(final View.OnClickListener listener) {
        buttonOK.setOnClickListener(listener);
    }


    /**
     * Toggles the OK button and the progress bar against each other. If the button is VISIBLE, it
     * becomes GONE and the progress shows; any other button state makes the button VISIBLE and
     * hides the progress. Two calls restore the original state.
     */
    public void switchVisibilityOfBtnAndProgress() {

        boolean isBtnVisible = buttonOK.getVisibility() == View.VISIBLE;
        buttonOK.setVisibility(isBtnVisible ? View.GONE : View.VISIBLE);
        setVippieIdProgress.setVisibility(isBtnVisible ? View.VISIBLE : View.GONE);
    }


    public String getUserInputName() {
        // Leading and trailing spaces are dropped, so "  abc " returns "abc".
        return vippieIdEditText.getText().toString().trim();
    }



}
