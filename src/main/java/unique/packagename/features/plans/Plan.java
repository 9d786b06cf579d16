/*
 * Plain mutable record of one plan with no logic of its own: PlansAdapter and
 * PlanInfoFragmentActivity read it, and the activity overwrites the active, available, expiry and
 * days-left fields from each server reply before redrawing.
 */
package unique.packagename.features.plans;

import java.io.Serializable;

/**
 * A calling plan as /pl.ashx describes it; handed to PlanInfoFragmentActivity in the intent.
 */
public class Plan implements Serializable {

	private String mName;
	private String mDescription;
	/**
	 * Identifies the plan to the buy, cancel and single-plan tasks, and also serves as the list
	 * row id.
	 */
	private int mId;
	private boolean mPeriodic;
	private int mPeriodNumber;
	/**
	 * Charged on every purchase; the startup cost is added only while the plan is not active, so
	 * buying costs both and extending costs this alone.
	 */
	private double mPeriodCost;
	private double mStartupCost;
	private boolean mActive;
	private boolean mAvailable;
	private String mExpiredDate;
	private int mDaysLeft;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public void setPeriodic(boolean periodic) {
		mPeriodic = periodic;
	}

	public void setPeriodNumber(int periodNumber) {
		mPeriodNumber = periodNumber;
	}

	public double getPeriodCost() {
		return mPeriodCost;
	}

	public void setPeriodCost(double periodCost) {
		mPeriodCost = periodCost;
	}

	public double getStartupCost() {
		return mStartupCost;
	}

	public void setStartupCost(double startupCost) {
		mStartupCost = startupCost;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public boolean isAvailable() {
		return mAvailable;
	}

	public void setAvailable(boolean available) {
		mAvailable = available;
	}

	public void setExpiredDate(String expiredDate) {
		mExpiredDate = expiredDate;
	}

	public int getDaysLeft() {
		return mDaysLeft;
	}

	public void setDaysLeft(int daysLeft) {
		mDaysLeft = daysLeft;
	}
}
