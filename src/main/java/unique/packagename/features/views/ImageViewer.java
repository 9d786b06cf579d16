/*
 * Full-screen viewer activity that takes a Uri from its launch intent and shows it in the fragment
 * returned by getFragment, a ZoomImageFragment by default. newInstance builds the intent, and
 * onCreate reads the extra, sets up the toolbar and puts the fragment into content_frame. The home
 * button, back and any touch that reaches the activity close it with a fade. The save menu item
 * copies a file Uri into the public media directory. VideoViewer reuses all of this and overrides
 * getFragment to show video instead.
 */
package unique.packagename.features.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.jalvatra.vippie2.R;

import java.io.File;
import java.io.IOException;

import unique.packagename.util.StorageUtils;

public class ImageViewer extends AppCompatActivity {
    public static final String TAG = "ImageViewer";
    protected static final String EXTRA_URI = "extra_uri";
    protected Uri uri;

    protected Handler mHandler = new Handler();


    public static Intent newInstance (Context context, Uri uri) {

        Intent intent = new Intent(context, ImageViewer.class);
        Bundle b = new Bundle();
        b.putParcelable(EXTRA_URI, uri);
        intent.putExtras(b);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Requesting a window feature has to happen before content is set, so this precedes
    	// super.onCreate and setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        setupToolbar();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        uri = getIntent().getParcelableExtra(EXTRA_URI);
        
        // Empty hook that subclasses can override to set a title once uri is known.
        setActionBarTittle();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add, so only one viewer fragment sits in content_frame.
        fragmentTransaction.replace(R.id.content_frame, getFragment(uri));

        fragmentTransaction.commit();




    }
    
    public void setActionBarTittle(){
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();

    }
    
    /**
     * The fade is applied on every finish so closing animates the same way as opening.
     */
    public void finish() {
    	super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    public void onBackPressed() {
    	super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches not consumed by child views close the viewer; the isFinishing check stops later
		// events of the same gesture from calling finish again.
		if (!isFinishing()) {
			finish();
		}
		return super.onTouchEvent(event);
	}
	
    private void setupToolbar() {
    	final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    	setSupportActionBar(toolbar);
    	final ActionBar actionBar = getSupportActionBar();
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setHomeButtonEnabled(true);
    }
    
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.viewer_menu_save:
                
                // Only file: URIs are saved; others are ignored. The copy keeps the source file
                // name, and a failed copy is only logged with no toast.
                if (uri != null && URLUtil.isFileUrl(uri.toString())) {
                	File src = new File(uri.getPath());
                	File dest = new File(StorageUtils.getPublicMediaDirectory() + src.getName());
                	try {
						StorageUtils.copyFile(src, dest);
						Toast.makeText(this, getString(R.string.viewer_save_confirmation), Toast.LENGTH_LONG).show();
					} catch (IOException e) {
						Log.e(TAG, "", e);
					}
                }
                break;
        }

        // Handled items still fall through to the superclass, so its return value is what the
        // framework receives.
        return super.onOptionsItemSelected(item);
    }

    protected Fragment getFragment(Uri uri) {
        return ZoomImageFragment.getInstance(uri);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(getMenuId(), menu);

        return super.onCreateOptionsMenu(menu);
    }

    protected int getMenuId() {
        return R.menu.image_viewer;
    }


}
