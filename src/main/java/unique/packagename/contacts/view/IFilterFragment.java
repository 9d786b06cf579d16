/*
 * Contract for fragments that reload their list from typed search text.
 */
package unique.packagename.contacts.view;

public interface IFilterFragment {

	public void filter(String query);

}
