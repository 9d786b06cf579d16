/*
 * Holds a user's profile fields, filled either from a JSON object keyed by short codes or from a
 * Parcel. writeToParcel writes the fields back out in the same order that the Parcel constructor
 * reads them. Setters record in mEdited whether any value really changed, and that flag also
 * travels through the Parcel. Birthdays use the yyyy-MM-dd pattern, and a fixed placeholder date
 * stands for "no birthday", which isDateNone detects. A JSON object that lacks any key the
 * constructor reads sends it to resetUserProfile.
 */
package unique.packagename.features.profile;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.util.DateAndTimeFormater;
import unique.packagename.util.SafeSimpleDateFormat;

@Deprecated
public class UserProfile implements Parcelable {

	/**
	 * Short JSON keys read by the JSON constructor; parseBirthdayFromJson reads BIRTHDAY.
	 */
	public static final String SEX = "sx";
	public static final String EMAIL = "em";
	public static final String FIRST_NAME = "fn";
	public static final String LAST_NAME = "ln";
	public static final String COUNTRY = "co";
	public static final String COUNTRY_CODE = "cc";
	public static final String PHONE_NUMBER = "pn";
	public static final String CITY = "ci";
	public static final String BIRTHDAY = "bd";
	public static final String USERNAME = "un";
	public static final String PASSWORD_SET = "un";
	public static final String TIMEZONE = "tz";
	public static final String SHARE_PHONE = "sp";

	/**
	 * Pattern used by parseBirthday; BIRTHDAY_NONE must fit it, or parsing the placeholder throws
	 * ParseException.
	 */
	private static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";

	private static final String SEX_MALE = "m";
	private static final String SEX_FEMALE = "f";
	private static final String SEX_NONE = "";
	/**
	 * Placeholder meaning no birthday: parseBirthday substitutes it for an empty string, and
	 * isDateNone compares against it.
	 */
	private static final String BIRTHDAY_NONE = "1900-01-01";
	public static final int TIMEZONE_DEFAULT = 0;

	private String mFirstName = "";
	private String mLastname = "";
	private String mEmail = "";
	private String mCountry = "";
	private String mCountryCode = "";
	private String mCity = "";
	private String mSex = "";
	private int mTimezone = TIMEZONE_DEFAULT;
	/**
	 * Null until a constructor or setBirthday fills it.
	 */
	private Date mBirthday = null;
	/**
	 * Starts hidden; PHONE_HIDE is a static constant, so it is already initialized when this
	 * instance field is set, even though it is declared further down.
	 */
	private Boolean mSharePhone = PHONE_HIDE;
	private String mPhoneNumber = "";
	private String mUsername = "";
	/**
	 * JSON value of SHARE_PHONE that means sharing.
	 */
	public static final int PHONE_SHARE = 1;
	public static final Boolean PHONE_HIDE = false;

	public static final android.os.Parcelable.Creator<UserProfile> CREATOR = new UserProfileCreator();

	private boolean mPasswrodSet = false;

	/**
	 * Sticky flag set by hasChanged; nothing in this class sets it back to false.
	 */
	private boolean mEdited = false;

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, so reordering one side
	 * without the other mixes up values. mCountryCode is not read here and keeps its default "".
	 */
	public UserProfile(Parcel in) {
		mFirstName = in.readString();
		mLastname = in.readString();
		mEmail = in.readString();
		mCountry = in.readString();
		mCity = in.readString();
		mSex = in.readString();
		mTimezone = in.readInt();
		mBirthday = new Date(in.readLong());
		// Booleans travel as a byte: 1 means true, anything else false.
		mSharePhone = in.readByte() == 1;
		mPhoneNumber = in.readString();
		mUsername = in.readString();
		mEdited = in.readByte() == 1;
	}

	/**
	 * The first missing or mistyped key throws JSONException, which skips the remaining reads and
	 * calls resetUserProfile. Fields already read that the reset does not cover, such as the
	 * country code, keep their JSON values.
	 */
	public UserProfile(final JSONObject response) {
		try {
			mFirstName = response.getString(UserProfile.FIRST_NAME);
			mLastname = response.getString(UserProfile.LAST_NAME);
			mEmail = response.getString(UserProfile.EMAIL);
			mCountry = response.getString(UserProfile.COUNTRY);
			mCountryCode = response.getString(UserProfile.COUNTRY_CODE);
			mCity = response.getString(UserProfile.CITY);
			mSex = response.getString(UserProfile.SEX);
			mTimezone = response.getInt(UserProfile.TIMEZONE);
			// A birthday that does not match the pattern is only logged. mBirthday then falls back
			// to the placeholder and the later fields are still read.
			try {
				mBirthday = parseBirthdayFromJson(response);
			} catch (ParseException e) {
				e.printStackTrace();
				try {
					mBirthday = parseBirthday(BIRTHDAY_NONE);
				} catch (ParseException placeholderException) {
					placeholderException.printStackTrace();
				}
			}

			// A value of 1 gives true; 0 or any other integer gives false.
			mSharePhone = (PHONE_SHARE == response.getInt(UserProfile.SHARE_PHONE)) ? true
					: false;
			mPhoneNumber = response.getString(UserProfile.PHONE_NUMBER);
			mUsername = response.getString(UserProfile.USERNAME);

		} catch (JSONException e) {
			e.printStackTrace();
			resetUserProfile();
		}
	}

	public boolean isEdited() {
		return mEdited;
	}

	private Date parseBirthdayFromJson(JSONObject response)
			throws ParseException, JSONException {
		String birthdayString = response.getString(UserProfile.BIRTHDAY);
		return parseBirthday(birthdayString);
	}

	/**
	 * Creates a new formatter on each call. An empty string yields the placeholder date instead of
	 * failing, and text that does not fit the pattern throws ParseException to the caller.
	 */
	public static Date parseBirthday(final String birthdayString)
			throws ParseException {
		SafeSimpleDateFormat format = new SafeSimpleDateFormat(BIRTHDAY_FORMAT);
		return "".equals(birthdayString) ? format
				.parse(BIRTHDAY_NONE) : format.parse(birthdayString);
	}

	/**
	 * Sets empty strings, the default timezone, the placeholder birthday and a hidden phone;
	 * SEX_NONE is used here only as the empty string. The phone number and country code are left
	 * unchanged.
	 */
	private void resetUserProfile() {
		mFirstName = UserProfile.SEX_NONE;
		mLastname = UserProfile.SEX_NONE;
		mEmail = UserProfile.SEX_NONE;
		mCountry = UserProfile.SEX_NONE;
		mCity = UserProfile.SEX_NONE;
		mSex = UserProfile.SEX_NONE;
		mTimezone = UserProfile.TIMEZONE_DEFAULT;
		try {
			mBirthday = parseBirthday(BIRTHDAY_NONE);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		mSharePhone = false;
		mUsername = UserProfile.SEX_NONE;
	}

	// getters
	public String getFirtsName() {
		return mFirstName;
	}

	public String getLastname() {
		return mLastname;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getCountry() {
		return mCountry;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public String getCity() {
		return mCity;
	}

	public String getSex() {
		return mSex;
	}

	public int getTimezone() {
		return mTimezone;
	}

	public Date getBirthday() {
		return mBirthday;
	}

	public boolean isPasswordSet() {
		return mPasswrodSet;
	}

	/**
	 * mBirthday holds the placeholder date here when the birthday in the JSON could not be parsed.
	 */
	public String getBirthdayString(Context context) {
		return DateAndTimeFormater.formatDateDayMedium(context, mBirthday);
	}

	public Boolean getSharePhone() {
		return mSharePhone;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getUsername() {
		return mUsername;
	}

	// setters
	public void setFirstName(String firstName) {
		// Runs before the assignment so that the old value is the one compared.
		hasChanged(mFirstName, firstName);
		mFirstName = firstName;
	}

	public void setLastname(String lastname) {
		hasChanged(mLastname, lastname);
		mLastname = lastname;
	}

	public void setEmail(String email) {
		hasChanged(mEmail, email);
		mEmail = email;
	}

	public void setCountry(String country) {
		hasChanged(mCountry, country);
		mCountry = country;
	}

	public void setCity(String city) {
		hasChanged(mCity, city);
		mCity = city;
	}

	public void setSex(String sex) {
		hasChanged(mSex, sex);
		mSex = sex;
	}

	public void setTimezone(int timezone) {
		// The ints are boxed to Integer, so values are compared: 2 to 3 counts as a change, 2 to 2
		// does not.
		hasChanged(mTimezone, timezone);
		mTimezone = timezone;
	}

	public void setBirthday(Date birthday) {
		// Date equality compares millisecond times.
		hasChanged(mBirthday, birthday);
		mBirthday = birthday;
	}

	public void setSharePhone(Boolean sharePhone) {
		hasChanged(mSharePhone, sharePhone);
		mSharePhone = sharePhone;
	}

	public void setPhoneNumber(String phoneNumber) {
		hasChanged(mPhoneNumber, phoneNumber);
		mPhoneNumber = phoneNumber;
	}

	public void setUsername(String username) {
		hasChanged(mUsername, username);
		mUsername = username;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFirstName);
		dest.writeString(mLastname);
		dest.writeString(mEmail);
		dest.writeString(mCountry);
		dest.writeString(mCity);
		dest.writeString(mSex);
		dest.writeInt(mTimezone);
		dest.writeLong(mBirthday.getTime());
		dest.writeByte((byte) (mSharePhone ? 1 : 0));
		dest.writeString(mPhoneNumber);
		dest.writeString(mUsername);
		dest.writeByte((byte) (mEdited ? 1 : 0));
	}

	// Marks the profile as edited once a non-null value differs from the current one.
	private void hasChanged(Object oldValue, Object newValue) {
		// A null value never marks a change, though the setter still stores it.
		if (newValue != null) {
			// Once true, the flag stays true: changing a city from "Oslo" to "Rome" and back to
			// "Oslo" still leaves the profile marked edited.
			if (!mEdited) {
				mEdited = !newValue.equals(oldValue);
			}
		}
	}

	/**
	 * Returns false when the placeholder itself fails to parse; otherwise returns what
	 * compareDatesByDate reports for the given date against the placeholder.
	 */
	public static boolean isDateNone(Date birthday) {
		boolean isNone = false;
		try {
			isNone = DateAndTimeFormater.compareDatesByDate(birthday,
					parseBirthday(BIRTHDAY_NONE));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return isNone;
	}
}
