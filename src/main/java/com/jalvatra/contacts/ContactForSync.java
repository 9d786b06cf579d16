/*
 * A mutable bean for one directory contact, filled through its setters and compared by login
 * alone, so hash sets and maps of these merge entries that share a login.
 */
package com.jalvatra.contacts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * One contact of the company directory as the server sends it (/cs.ashx), identified by its login.
 */
public class ContactForSync {

	private String mLogin;
	private String mFirstName;
	private String mLastName;
	private String mEmail;
	private String mCountry;
	private String mCity;
	private boolean mAvatarExist;
	private long mAvatarTimestamp;
	/**
	 * Holds -1 until setBuddyRawId sets it.
	 */
	private long mBuddyRawId = -1;
	private final Collection<Phone> mPhones = new ArrayList<Phone>();
	/**
	 * A LinkedHashSet, so a repeated group id is kept once and the ids keep their first-added
	 * order.
	 */
	private final Collection<Integer> mGroupIds = new LinkedHashSet<Integer>();

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String login) {
		mLogin = login;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getCountry() {
		return mCountry;
	}

	public void setCountyIso(String countryIso) {
		mCountry = countryIso;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		mCity = city;
	}

	public boolean isAvatarExist() {
		return mAvatarExist;
	}

	public void setAvatarExist(boolean avatarExist) {
		mAvatarExist = avatarExist;
	}

	public long getAvatarTimestamp() {
		return mAvatarTimestamp;
	}

	public void setAvatarTimestamp(long avatarTimestamp) {
		mAvatarTimestamp = avatarTimestamp;
	}

	public long getBuddyRawId() {
		return mBuddyRawId;
	}

	public void setBuddyRawId(long buddyRawId) {
		mBuddyRawId = buddyRawId;
	}

	public void addPhone(Phone phone) {
		mPhones.add(phone);
	}

	public Collection<Phone> getPhones() {
		// Returns the live collection, so changes made through it reach this contact.
		return mPhones;
	}

	public void addGroupId(int groupId) {
		mGroupIds.add(groupId);
	}

	public Collection<Integer> getGroupIds() {
		return mGroupIds;
	}

	@Override
	public boolean equals(Object o) {
		// A null login equals nothing, not even the same object; for example, two entries without
		// a login both stay in a HashSet.
		return o instanceof ContactForSync && mLogin != null && mLogin.equals(((ContactForSync) o).mLogin);
	}

	@Override
	public int hashCode() {
		// A null login hashes to 0, which agrees with equals because such entries are never equal.
		return mLogin != null ? mLogin.hashCode() : 0;
	}
}
