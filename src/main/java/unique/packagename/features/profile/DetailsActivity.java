/*
 * Lets the user view and edit their own profile. onCreate finds the views, then fetches the
 * profile from MyProfileProvider. If there is one, it fills the fields, the country spinner and
 * the click listeners. If not, it hides the spinner and shows a toast. Name, city, sex and country
 * are written in finish(): each value is compared with the stored profile, the one shared editor
 * receives only changed values, and it uploads once. The sex popup and the birthday dialog also
 * commit their choice at once through their own edit() calls. mCurrentPosition tracks the spinner
 * choice, and mDatePickerAction records the pressed dialog button for onDateSet.
 */
package unique.packagename.features.profile;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import unique.packagename.VippieActionBarActivity;

public class DetailsActivity extends VippieActionBarActivity implements DatePickerDialog.OnDateSetListener{

	/**
	 * 999 matches none of the DialogInterface button constants, so onDateSet ignores a call made
	 * while this is the recorded action.
	 */
	private static final int NO_ACTION = 999;
	
	private CountryAdapter mCountriesAdapter;
	private Spinner mCountriesSpinner;
	private Context mContext;
	
	/**
	 * Null when the provider had no profile. Only onCreate and finish check this, so the other
	 * methods run only after it is set.
	 */
	IMyProfile mUserProfile;
	/**
	 * Index into mCountriesAdapter, read by getChosenCountryIso when finish() saves.
	 */
	int mCurrentPosition = 0;
	
	private EditText mFirstName;
	private EditText mLastName;

	private TextView mSex;
	private LinearLayout mSexSection;
	
	PopupWindow mSexPopup;
	private PopupWindow mDatePopup;
	
	private TextView mBirthday;
	private EditText mCity;
	/**
	 * Created lazily by getEditor, so it stays null unless some field changed.
	 * updateUserProfileData uses this to decide whether to upload.
	 */
	private IMyProfileEditor mProfileEditor;
	int mDatePickerAction = NO_ACTION;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.details_activity);
		
		mContext = this;
		
		// Must run before any setup call, because those methods use the view fields it assigns.
		initLayout();
		mUserProfile = MyProfileProvider.getProfile();
		if(mUserProfile != null){
			setupCountriesSpiner();
			setupLayoutData();
	        setupLayoutListeners();  
		} else {
			hideCountrySpiner();
			Toast.makeText(mContext, getString(R.string.profile_problem_details), Toast.LENGTH_LONG).show();
		}
	}
	
	
    private void setupLayoutData() {
		// The literal string "NULL" is treated as "no value", and the field is left empty.
		if (!mUserProfile.getFirstName().equals("NULL")) {
			mFirstName.setText(mUserProfile.getFirstName());
		}
		
		if (!mUserProfile.getLastName().equals("NULL")) {
			mLastName.setText(mUserProfile.getLastName());
		}
		
		if (!mUserProfile.getCity().equals("NULL")) {
			mCity.setText(mUserProfile.getCity());
		}
		// If the stored sex is "NULL", the label keeps its layout text. updateUserProfileData then
		// maps that to "".
		if (!mUserProfile.getSex().equals("NULL")) {
			setupSex();
		}
		setupBirthday();
	}
    
    private void setupLayoutListeners() {    	
		mSex.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The keyboard is hidden first so it does not cover the popup or dialog that opens
				// next.
				hideKeyboard();
				showSexChoosePopup(v);
			}
		});
		
		mBirthday.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				hideKeyboard();
				showDatePickerDialog();
			}
		});

    }

	private void initLayout() {
		mFirstName = (EditText)findViewById(R.id.profile_first_name_val);
		mLastName = (EditText)findViewById(R.id.profile_last_name_val);

		mSexSection = (LinearLayout)findViewById(R.id.profile_sex_section);
		mSex = (TextView) findViewById(R.id.profile_sex_val);
		
		mBirthday = (TextView)findViewById(R.id.profile_birthday_val);
		mCountriesSpinner = (Spinner) findViewById(R.id.details_country_spiner);
		mCity = (EditText)findViewById(R.id.profile_city_val);

	}

	final void setupSex() {
		if(mUserProfile != null) {
			setupSex(mUserProfile.getSex());
		} 
	}

	/**
	 * Values other than "f" and "m" leave the label unchanged rather than clearing it.
	 */
	private void setupSex(String sex) {
		if (sex.equals("f")) {
			mSex.setText(getString(R.string.profile_sex_female));
		} else if (sex.equals("m")) {
			mSex.setText(getString(R.string.profile_sex_male));
		}
	}

	private void setupBirthday() {
		boolean isPresent = false;
		if(mUserProfile != null) {
			Date date = mUserProfile.getBirthday();
			if (date != null) {
				try {
				// A date that isDateNone accepts, or any exception while formatting, leaves
				// isPresent false. The label is then cleared below.
				if (!UserProfile.isDateNone(date)) {
						String bithday = mUserProfile.getBirthdayString(mContext);
						mBirthday.setText(bithday);
						isPresent = true;
					} 
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			if (!isPresent) {
				mBirthday.setText("");
			}

			
		}
	}

	/**
	 * Reverses setupSex by comparing the shown label with the same string resources. Any other
	 * text, such as an empty label, gives "".
	 */
	private String getSexCodeFromDescription(String description) {

		return description.equals(getString(R.string.profile_sex_female)) ? "f"
				: description.equals(getString(R.string.profile_sex_male)) ? "m"
						: "";
	}

	private void setupCountriesSpiner(){

			mCountriesAdapter = new CountryAdapter(this);
			mCountriesSpinner.setAdapter(mCountriesAdapter);

			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String countryCode = mUserProfile.getCountryIso();

			Log.d("Recieved countryIso: " + countryCode);

			if ("".equals(countryCode)) {
				// Falls back to the SIM country code, upper-cased to match the bracketed codes,
				// for example "de" becomes "DE". An empty SIM code leaves the selection at 0.
				countryCode = tm.getSimCountryIso().toUpperCase();
			}
			mCurrentPosition = findCountryPosByIso(countryCode);
			// The selection is made before the listener is attached, so mCurrentPosition is set
			// directly here.
			mCountriesSpinner.setSelection(mCurrentPosition);
			setupCountryChooseListener();

	}

	private void setupCountryChooseListener() {
		mCountriesSpinner.setOnItemSelectedListener(new  AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mCurrentPosition = position;
				hideKeyboard();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Resets to the first entry, matching the fallback in findCountryPosByIso.
				mCurrentPosition = 0;				
			}
		});

	}

	private void hideCountrySpiner() {
		if(mCountriesSpinner != null) {
			mCountriesSpinner.setVisibility(View.INVISIBLE);
		}
		
	}

	/**
	 * Returns the first entry whose text contains the code in brackets, for example "[PL]". An
	 * empty code or no match gives 0.
	 */
	private int findCountryPosByIso(String iso) {

		if (!"".equals(iso)) {
			int size = mCountriesAdapter.getCount();
			for (int i = 0; i < size; i++) {
				String item = mCountriesAdapter.getItem(i).toString();
				if (item.contains("[" + iso + "]")) {
					return i;
				}
			}
		}

		return 0;
	}


	private String getChosenCountryIso(){
		// item text holds the ISO code between square brackets
		String item = mCountriesAdapter.getItem(mCurrentPosition).toString();

		int possFirst = item.indexOf("[");
		int possSecond = item.indexOf("]");

		// For an item ending "... [PL]", it takes the text between the first "[" and the first
		// "]", which gives "PL".
		return item.substring(possFirst+ 1, possSecond);
	}

	@Override
	public void finish(){
        // Saving happens here, so edits are written whenever the activity closes through finish().
        // With no profile, the caller gets RESULT_CANCELED instead.
        if(mUserProfile != null){
            updateUserProfileData();
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED,null);              
        }

		// The popup is dismissed so its window does not stay attached after the activity is gone.
		if (mSexPopup != null) {
			mSexPopup.dismiss();
		}
        super.finish();
    }
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// While the sex popup is showing, Back only closes it. Otherwise Back closes the activity
		// through the normal path.
		if (mSexPopup != null) {
			if (mSexPopup.isShowing()) {
				mSexPopup.dismiss();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}
	
	private IMyProfileEditor getEditor() {
		if (mProfileEditor == null) {
			// One editor collects every change made during a single save, so commitAndUpload runs
			// once.
			mProfileEditor = mUserProfile.edit();
		}
		return mProfileEditor;
	}
	
	private void updateUserProfileData() {
		String firstName = mFirstName.getText().toString();
		if (!firstName.equals(mUserProfile.getFirstName())) {
			getEditor().setFirstName(firstName);
		}
		
		String lastName = mLastName.getText().toString();
		if (!lastName.equals(mUserProfile.getLastName())) {
			getEditor().setLastName(lastName);
		}
		
		String lastNameValue = mLastName.getText().toString();
		if (!lastNameValue.equals(mUserProfile.getLastName())) {
			getEditor().setLastName(lastNameValue);
		}
		
		String sex = mSex.getText().toString();
		String sexCode = getSexCodeFromDescription(sex);
		// After a popup choice, the profile already holds the same code, so no second write
		// happens here.
		if (!sexCode.equals(mUserProfile.getSex())) {
			getEditor().setSex(sexCode);
		}
		
		String countryIso = getChosenCountryIso();
		if (!countryIso.equals(mUserProfile.getCountryIso())) {
			getEditor().setCountryIso(countryIso);
		}
		
		String cityValue = mCity.getText().toString();
		if (!cityValue.equals(mUserProfile.getCity())) {
			getEditor().setCity(cityValue);
		}

		// The upload is skipped when no field differed from the stored profile.
		if (mProfileEditor != null) {
			mProfileEditor.commitAndUpload(this);
		}
	}

	
	final void showSexChoosePopup(View parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.sex_choose, null);

		// A full-screen, focusable popup. PopupWindow needs a non-null background for outside
		// touches to dismiss it, hence the empty BitmapDrawable.
		mSexPopup = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mSexPopup.setTouchable(true);
		mSexPopup.setOutsideTouchable(true);
		mSexPopup.setFocusable(true);
		BitmapDrawable bmpDraable = new BitmapDrawable();
		mSexPopup.setBackgroundDrawable(bmpDraable);

		setSexChecked(view);
		setupSexChoosePopupListeners(view);

		// display the popup in the center
		mSexPopup.showAtLocation(parent, Gravity.CENTER, 0, 0);

	}

	private void setSexChecked(View view) {
		ImageView maleImage = (ImageView) view.findViewById(R.id.profile_sex_m_radio);
		ImageView femaleImage = (ImageView) view.findViewById(R.id.profile_sex_w_radio);
		
		// If the stored sex is neither "f" nor "m", neither radio image is marked.
		String sex = mUserProfile.getSex();
		
		if (sex.equals("f")) {
			femaleImage.setImageResource(R.drawable.radiobutton_normal_checked);
		} else if (sex.equals("m")) {
			maleImage.setImageResource(R.drawable.radiobutton_normal_checked);
		}
	}

	private void setupSexChoosePopupListeners(View view) {
		LinearLayout f = (LinearLayout) view.findViewById(R.id.profile_sex_w);
		LinearLayout m = (LinearLayout) view.findViewById(R.id.profile_sex_m);

		f.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each choice commits at once through a fresh editor, independent of
				// mProfileEditor, then refreshes the label from the profile.
				mUserProfile.edit().setSex("f").commit();
				setupSex();
				mSexPopup.dismiss();
			}
		});
		
		m.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mUserProfile.edit().setSex("m").commit();
				setupSex();
				mSexPopup.dismiss();
			}
		});
	}
	
	 /**
	  * Builds midnight of the given day, with the month 0-based as in Calendar, and compares it
	  * with the current instant. Today's midnight is not after now, so today is accepted.
	  */
	 public boolean isDateAfterNow(int year, int month, int day) {
		 GregorianCalendar now = new GregorianCalendar();
		 
		 Calendar calendar = Calendar.getInstance();
		 calendar.set(year, month, day, 0, 0, 0);
		 calendar.set(Calendar.MILLISECOND, 0);
		 
		 return calendar.after(now);
	}
	 
	 /**
	  * Expects a 1-based month and does no zero padding. Month 3 and day 7 give "...-3-7", not
	  * "...-03-07", and UserProfile.parseBirthday must accept that form.
	  */
	 protected void saveBd(int day, int month, int year) {
		 String bith = String.valueOf(year) + "-" + String.valueOf(month) 
					+ "-" +String.valueOf(day);
			saveBdToUserData(bith);
	 }

	public void showDatePickerDialog() {

		Calendar cal = Calendar.getInstance();

		Date birthday = mUserProfile.getBirthday();
		
		int year = 0;
		int month = 0;
		int day = 0;
		
		// The dialog opens on the stored birthday, or on today if there is none. Both
		// Date.getMonth and Calendar.MONTH are 0-based, as DatePickerDialog expects.
		if (birthday != null) {
			if (!UserProfile.isDateNone(birthday)) {
				// Date.getYear() counts from 1900
				year = birthday.getYear() + 1900;
				month = birthday.getMonth();
				day = birthday.getDate();
			} else {
				year = cal.get(Calendar.YEAR);
				month = cal.get(Calendar.MONTH);
				day = cal.get(Calendar.DAY_OF_MONTH);
			}
		} else {
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);
		}
		// Cleared before every showing, so an action from an earlier dialog cannot carry over into
		// an onDateSet call that no button triggered.
		mDatePickerAction = NO_ACTION;
		final DatePickerDialog dialog = new DatePickerDialog(this, this, year, month, day);

		// These listeners record which button was pressed, and onDateSet acts on that choice.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(R.string.date_delete), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						mDatePickerAction = DialogInterface.BUTTON_NEGATIVE;
						// The zeros are never used, because the negative action only deletes.
						onDateSet(dialog.getDatePicker(), 0, 0, 0);
					}
				});

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(R.string.date_set), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						mDatePickerAction = DialogInterface.BUTTON_POSITIVE;

						DatePicker datePicker = dialog.getDatePicker();
						if (datePicker != null) {
							onDateSet(dialog.getDatePicker(), datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
						}
					}
				});
		
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getText(R.string.date_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Recording the neutral action makes onDateSet do nothing, even if the dialog
				// itself calls it.
				mDatePickerAction = DialogInterface.BUTTON_NEUTRAL;

			}
		});

		dialog.show();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

		// Any action not listed, including NO_ACTION, is ignored.
		switch (mDatePickerAction) {
		case DialogInterface.BUTTON_NEUTRAL:
			break;
		case DialogInterface.BUTTON_POSITIVE:
			setupAndSaveDate(year, monthOfYear, dayOfMonth);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			deleteBdDate();
			break;
		}
	}

	private void deleteBdDate() {
		// Saves a fixed placeholder birthday instead of a null one, then refreshes the label.
		// Whether the label shows empty depends on UserProfile.isDateNone.
		saveBdToUserData("1900-01-01");
		setupBirthday();
	}

	private void setupAndSaveDate(int year, int monthOfYear, int dayOfMonth) {
		// A future date is rejected with a toast and nothing is saved. An accepted date has its
		// 0-based month turned 1-based for saveBd.
		if (!isDateAfterNow(year, monthOfYear, dayOfMonth)) {
			
			saveBd(dayOfMonth, monthOfYear + 1, year);
			setupBirthday();
		} else {
			Toast.makeText(mContext, R.string.details_activity_birht_date_in_future_error, Toast.LENGTH_LONG).show();
		}
	}

	private void saveBdToUserData(String input) {
			try {
				// If parsing fails, the stack trace is printed and the profile is left unchanged.
				Date date = UserProfile.parseBirthday(input);
				mUserProfile.edit().setBirthDay(date).commit();
			} catch (ParseException e) {
				e.printStackTrace();
			}
	}

	@Override
	public String getName() {
		return getString(R.string.more_my_profile_details);
	}
	
	
	class DatePickerHolder {
		
		public final int year;
		public final int month;
		public final int day;
		
		
		public DatePickerHolder(int year, int month, int day) {
			this.year = year;
			this.month = month;
			this.day = day;
		}
	}


	
}
