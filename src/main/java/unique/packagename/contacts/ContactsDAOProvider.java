/*
 * Holds one process-wide IContactsDAO: getProvider returns whatever setContactFactory last stored,
 * or null before that.
 */
package unique.packagename.contacts;

public class ContactsDAOProvider {
    private static IContactsDAO sContactDAO;

    public static void setContactFactory(IContactsDAO factory){
        sContactDAO = factory;
    }

    public static  IContactsDAO getProvider(){
        return sContactDAO;
    }
}
