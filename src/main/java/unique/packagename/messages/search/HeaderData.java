/*
 * Holds a section's type constant and the string resource for its title, both set once at
 * construction.
 */
package unique.packagename.messages.search;

public class HeaderData{

    private int titleResId;
    private int type;

    public HeaderData(int type, int titleResId) {
        this.titleResId = titleResId;
        this.type = type;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public int getType() {
        return type;
    }
}
