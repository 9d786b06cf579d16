/*
 * Downloads the user's contact groups with their contacts and turns the JSON reply into a Data
 * object. getActionResponse expects a top-level JSON array of group objects; parseGroup reads each
 * group and hands each of its "pro" entries to parseContact. All groups share one contact set, so
 * a contact listed in several groups ends up as a single instance carrying every group id. The
 * request has no body; the user's login and password from Settings go in a Basic Authorization
 * header. Any JSONException during parsing turns the whole reply into a FAIL response.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvatra.contacts.ContactForSync;
import com.jalvatra.contacts.Phone;
import com.jalvatra.settings.Settings;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.auth.Authenticator;
import unique.packagename.contacts.groups.Group;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.util.StringUtils;
import unique.packagename.util.VersionManager;

/** Http action that downloads the contact groups together with their contacts.
 */
public class ContactsDownloadHttpAction implements IHttpAction{

  public static final  String TAG = "ContactsDownloadHttpAc";
  public static final  String URL_SUFIX = "/cs.ashx";
  private Context mContext;

  public ContactsDownloadHttpAction(Context context) {
    mContext = context;
  }

  @Override
  public String getUrl() {
    return VippieApplication.getWAServersProvider().createUri(URL_SUFIX);
  }

  @Override
  public HttpActionResponse getActionResponse(String responseText, Map<String, String> headers) {
	  HttpActionResponse res;
    try {
      // A reply that is not a JSON array throws here and ends as FAIL, so no partial data is ever
      // returned.
      JSONArray json = new JSONArray(responseText);
      List<Group> groups = new ArrayList<Group>();
      Set<ContactForSync> contacts = new HashSet<ContactForSync>();
      for (int i = 0; i < json.length(); i++) {
        final Group group = parseGroup( json.getJSONObject(i), contacts );
        groups.add(group);
      }
      Data data = new Data();
      data.groups = groups;
      data.contacts = contacts;
      // The MD5 is taken over the raw reply text, so identical replies give the same digest.
      data.md5 = StringUtils.md5(responseText);
      res = new HttpActionResponse(HttpActionResponse.Status.OK, data );
    } catch (JSONException e) {
	    Log.w(TAG, e);
      res = new HttpActionResponse(HttpActionResponse.Status.FAIL, "ContactsDownloadHttpAction Parsing contacts failed", e );
    }
		return res;
  }

  private   Group parseGroup( JSONObject jsonObject, Set<ContactForSync> contacts) throws JSONException {
    // The account is looked up again for every group; its name is compared with each contact's
    // login.
    Account account = Authenticator.getAccount(mContext);
    int bid = jsonObject.optInt("bid");
    int pid = jsonObject.optInt("pid");
    String groupName = jsonObject.optString("brn");
    Group group = new Group( bid, pid, groupName );
    JSONArray jContacts = jsonObject.optJSONArray("pro");

    if(jContacts != null) {
	    for (int i = 0; i < jContacts.length(); i++) {
		    JSONObject jContact = jContacts.optJSONObject(i);
		    ContactForSync contact = parseContact(jContact);
		    // A group is marked default when it contains the contact whose login matches the
		    // signed-in account.
		    if (contact.getLogin().equals(account.name)) {
			    group.setDefault(true);
		    }
		    // a contact found in several groups keeps one instance with all group ids
		    if (contacts.contains(contact)) {
			    // A Set cannot return its stored element, so the loop finds the instance that
			    // equals the new contact and adds this group id to it; the freshly parsed
			    // duplicate is discarded.
			    for (ContactForSync c : contacts) {
				    if (c.equals(contact)) {
					    c.addGroupId(bid);
					    break;
				    }
			    }
		    } else {
			    contact.addGroupId(bid);
			    contacts.add(contact);
		    }
	    }
    }
    return group;
  }

	private ContactForSync parseContact(JSONObject jContact) throws JSONException {
		//parse json object to ContactForSync
		ContactForSync result = null;
		// optString returns an empty string for missing keys, so absent fields become "" rather
		// than null.
		String login = jContact.optString("lg");
		String firstName = jContact.optString("fn");
		String lastName = jContact.optString("ln");
		String email = jContact.optString("em");
		String countryIso = jContact.optString("co");
		String city = jContact.optString("ci");
		jContact.optString("cc");
    // The avatar flag is set only when "fe" is exactly "1"; any other value or a missing key gives
    // false.
    boolean avatarExist = jContact.optString("fe").equals("1");

		result = new ContactForSync();

		result.setLogin(login);
		result.setFirstName(firstName);
		result.setLastName(lastName);
		result.setEmail(email);
		result.setCountyIso(countryIso);
		result.setCity(city);
    result.setAvatarExist(avatarExist);

    if(!TextUtils.isEmpty(jContact.optString("ts"))) {
      try {
        // A timestamp that cannot be parsed is logged and skipped, leaving the contact's avatar
        // timestamp unset while the contact is still kept.
        final Date avatarTimestamp = VersionManager.SDF_UTC.parse(jContact.optString("ts"));
        result.setAvatarTimestamp(avatarTimestamp.getTime());
      } catch (ParseException e) {
        Log.w(TAG, "ContactsDownloadHttpAction could not parse date", e );
      }
    }
		//add our login as phone number
		result.addPhone( new Phone( login, login, 0, null, false ) );

		//Add another phones if exervere
		String phones = jContact.optString("pn");
		// "pn" may hold a JSON array of numbers or a single value; an empty or missing field adds
		// no extra phones.
		if( ! "".equals(phones)){
			JSONTokener jsonTokener = new JSONTokener(phones);
			// nextValue can throw JSONException on malformed text; it propagates up and makes the
			// whole download FAIL.
			Object phoneElems = jsonTokener.nextValue();
			if(phoneElems instanceof JSONArray){
				JSONArray phArray = (JSONArray)phoneElems;
				for (int j = 0; j < phArray.length(); j++) {
					// Each number gets a "+" prefix, so ["4812","4913"] becomes "+4812" and
					// "+4913".
					String number =  "+" + phArray.getString(j);
					result.addPhone(Phone.newNativePhone(number, 2));
				}
			}else{
				// For a single value such as 4812 the tokener returns a number, not an array, so
				// the raw text is used and becomes "+4812".
				result.addPhone(Phone.newNativePhone("+"+ phones, 2));
			}
		}
		return result;
	}

  @Override
  public StringEntity getRequestBody() {
    // Returns no body; authentication is carried only by the header from getHeaders.
    return null;
  }

  @Override
  public HttpMethod getHttpMethod() {
    return HttpMethod.POST;
  }

  @Override
  public Map<String, String> getHeaders(Context c) {
    final Map<String, String> headers = new HashMap<String, String>();
    Settings settings = VippieApplication.getSettings();
    final String credentials = String.format("%s:%s", settings.getUserName(), settings.getPassword() );
    final String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    headers.put("Authorization", "Basic " + encodedCredentials);
    return headers;
  }

  /**
   * Holds the parsed result: the groups in reply order, the deduplicated contacts and the digest
   * of the raw reply.
   */
  public class Data {
    List<Group> groups;
    Set<ContactForSync> contacts;
    String md5;
  }
}
