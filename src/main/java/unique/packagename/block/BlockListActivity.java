/*
 * Shows the numbers blocked on the server, lets the user unblock one, and opens a picker to block
 * another. Each resume starts a worker thread that fetches the list over HTTP, saves the raw JSON
 * to a private file, maps each number to a local contact, and then sets a new adapter on the UI
 * thread. Tapping a row opens a dialog whose unblock button sends a request on another thread. On
 * success it clears the local block flag and removes the row on the UI thread. mAdapter is only
 * assigned on the UI thread.
 */
package unique.packagename.block;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvatra.contacts.Contact;
import com.jalvatra.vippie2.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.sync.BatchOperation;
import unique.packagename.http.BlockHttpAction;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestTask;

public class BlockListActivity extends VippieActionBarActivity {

	
	private static final String TAG = "BlockedListActivity";
	ListView listView;
	BlockListAdapter mAdapter;
    /**
     * Name of the app-private file that holds the body of the last parsed list response; it is
     * public, so code outside this class can refer to it.
     */
    public static final String blockFile = "vblocklist";
    /**
     * Shown while the adapter has no rows and hidden otherwise; the empty check runs after each
     * load and each unblock.
     */
    LinearLayout mMessage;
	
	@Override
	public String getName() {
		return getResources().getString(R.string.block_list_tittle);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blocked_list_activity);
		listView = (ListView) findViewById(R.id.list);
		mMessage = (LinearLayout) findViewById(R.id.message);
		invalidateOptionsMenu();
		
		// Rows exist only once an adapter has been set, so mAdapter is non-null whenever this
		// listener fires.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Contact contact = mAdapter
						.getItem(position);
				 showDialogRemove(contact, position);
			}
		});
	}
	
	@Override
	protected void onResume() {
		 // Reloading on every resume means a contact blocked in the picker activity appears when
		 // the user comes back here.
		 loadList();
		super.onResume();
	}
	
	/**
	 * The network call and the contact lookups run off the main thread. A JSONException is only
	 * logged, which leaves the current list and adapter unchanged.
	 */
	private void loadList() {
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					loadBlockedContactsList(downloadBlockListFromApi());
				} catch (JSONException e) {
					Log.e(TAG, "problem parsing blocked list response", e);
				}

			}
		}).start();
		
	}
	
	/**
	 * Runs on the worker thread and keeps the server's order, doing one contact lookup per number.
	 * The adapter is built here, but the field and ListView are only touched inside runOnUiThread.
	 */
	final void loadBlockedContactsList(List<String> blockedList) {
		
		List<Contact> list = new ArrayList<Contact>();
		for (String phoneNumber : blockedList) {
			Contact contactBuddy = ContactsDAOProvider.getProvider()
					.fetchByLoginOrPhoneNumber(phoneNumber, "", false);
			
			list.add(contactBuddy);
		}
		final BlockListAdapter adapter = new BlockListAdapter(getContext(), list);
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {

				mAdapter = adapter;
				listView.setAdapter(mAdapter);
				if(mAdapter.getCount() == 0)
           		 	mMessage.setVisibility(View.VISIBLE);
           	 	else
           		 	mMessage.setVisibility(View.GONE);
			}
		});
		
	}
	
	/**
	 * position is captured when the dialog opens and is used later by reloadList. It must still be
	 * the row's index in mAdapter when the request returns.
	 */
	final void showDialogRemove(final Contact contact, final int position) {

		LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View view = factory.inflate(R.layout.blocked_contact_dialog, null);
		TextView unblock = (TextView) view.findViewById(R.id.unblock);
		
		// The display name is upper-cased before it goes into the format string; for example,
		// "Ann" becomes "ANN".
		unblock.setText(getString(R.string.block_unblock, contact
				.getDisplayName().toUpperCase()));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		final AlertDialog dialog = builder.create();
		
		unblock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The dialog closes at once without waiting for this thread. The user sees a
				// result only through the row disappearing.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						HttpActionResponse response = HttpRequestTask.execute(getContext(),
								new BlockHttpAction(false, contact.getFirstBuddyPhone().getLogin()));

						// A null response or any non-OK status leaves both the local contact and
						// the list untouched, and no message is shown.
						if (response != null && response.getStatus() == HttpActionResponse.Status.OK) {

							doUnblock(contact);
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mAdapter.reloadList(position);
									if(mAdapter.getCount() == 0)
					           			mMessage.setVisibility(View.VISIBLE);
					           		else
					           			mMessage.setVisibility(View.GONE);
								}
							});
							

						}
						
					}
				}).start();

				dialog.dismiss();
			}
		});

		
		dialog.show();
	}
	
	/**
	 * updateBlockPhone only queues the change that sets the block flag on the first buddy phone to
	 * false. Nothing reaches the content resolver until batchOperation.execute() applies the
	 * batch.
	 */
	final void doUnblock(Contact contact) {
		BatchOperation batchOperation = new BatchOperation(getContext(),
				getContext().getContentResolver());
		ContactOperations.updateExistingContact(getContext(),
				contact.getBuddyRawId(), batchOperation).updateBlockPhone(
				contact.getFirstBuddyPhone(), false, contact);

		batchOperation.execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.blocked_list, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both handled items still fall through to the superclass handler, and the method returns
		// its result.
		switch(item.getItemId()){
		case R.id.action_block_contact:
			openContactsSelect();
			break;
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	private void openContactsSelect() {
		
		// No result is expected back; onResume refetches the list when this screen returns to the
		// front.
		Intent i = new Intent(this, PickerContactForBlockActivity.class);
		startActivity(i);
	}
	
	/**
	 * A null response yields an empty list, so the screen shows the empty message. Otherwise the
	 * body must be a JSON object with an "in" array of strings; for example,
	 * {"in":["48123","48456"]} gives ["48123","48456"]. If "in" is missing, a JSONException is
	 * thrown to loadList.
	 */
	final ArrayList<String> downloadBlockListFromApi() throws JSONException{
		
		HttpActionResponse response = HttpRequestTask.execute(getContext(), new BlockHttpAction(true, null));
		ArrayList<String> blockedList;
		
		if (response == null) {
			blockedList = new ArrayList<String> ();
		} else {
			JSONObject json = new JSONObject((String)response.getObj());
			
			JSONArray blocked = json.getJSONArray("in");

			    blockedList = new ArrayList<String>();
			for (int i=0; i < blocked.length(); i++){
				blockedList.add(blocked.getString(i));
			}
			
			// Saving comes after parsing, so a body that fails to parse is never written. The
			// boolean result is ignored.
			saveBlockResponseToFile((String) response.getObj());
          
			}
		
		return blockedList;
	}


    private Boolean saveBlockResponseToFile(String jsonString) {
	// save json response from server
        return saveJsonToFile(jsonString, blockFile);
    }

    /**
     * MODE_PRIVATE replaces any earlier file content. The string is written in the platform
     * default charset. The finally block closes the stream even when write throws, and either
     * exception yields false.
     */
    private Boolean saveJsonToFile(String jsonString, String fileName) {

        // save json response from server
        try {
            FileOutputStream fos = getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fos.write(jsonString.getBytes());
            } finally {
                fos.close();
            }
        }
        catch(FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        catch(IOException e) {
            e.printStackTrace();
            return false;
        }
       return true;
    }
	
}
