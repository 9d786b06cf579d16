package unique.packagename.features.balance.bonus;

/**
 * Free minutes the user has been given: what they are for and how many are left.
 */
public class BonusItem {
	public String description;
	public int minutes;

	public BonusItem(String description, int minutes) {
		this.description = description;
		this.minutes = minutes;
	}
}
