package unique.packagename.contacts.view;

/**
 * What a tap in a contacts list does: the values of ContactMode, in its order, plus PICK_CONTACT
 * (hand back the chosen contact as the activity result). Stored as an ordinal in intents.
 */
public enum ContactPickMode {
	NORMAL,
	PICK_MULTIPLE_VIPPIE_NUMBER,
	PICK_PHONE_NUMBER_FOR_SHARE,
	PICK_PHONE_NUMBER,
	PICK_CONTACT_ID,
	PICK_PHONE_NUMBER_FOR_TELL,
	PICK_PHONE_NUMBER_FOR_TELL_SMS,
	PICK_CONTACT
}
