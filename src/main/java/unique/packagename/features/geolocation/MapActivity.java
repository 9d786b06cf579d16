/*
 * Shows a Google map that either displays locations passed in by the caller or lets the user pick
 * one location and return it as the activity result. onCreate builds a Places API client and runs
 * initMap, which checks Play services, wires the views and requests the map asynchronously;
 * onMapReady then reads the launching intent and, in pick mode only, installs the editing
 * listeners. Tapping or long-pressing the map, choosing a suggestion or getting the first
 * own-location fix replaces every marker with one orange marker, which starts a nearby-places
 * fetch and a reverse geocode. Searches, own-location markers and place results all pass through
 * mHandler. The send button or a tap on a nearby place builds the result intent and finishes the
 * activity.
 */
package unique.packagename.features.geolocation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMyLocationChangeListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalvatra.util.Log;
import com.jalvatra.vippie2.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.registration.RegistrationDialogProvider;

/**
 * The activity is its own callback for the Places client connection, map readiness, map clicks,
 * own-location changes, the geolocation manager and nearby-place results.
 */
public class MapActivity extends VippieActionBarActivity implements
		ConnectionCallbacks, OnConnectionFailedListener, 
		OnMyLocationChangeListener, OnMapClickListener, OnMapReadyCallback, 
		IGeolocationListener, PlacesWebApiHelper.IOnPlacesLoadedListener {

	/**
	 * This key is used twice: as a boolean extra in the launching intent that selects pick mode,
	 * and as the list of VippieMark in the result intent.
	 */
	public static final String INTENT_MARKERS_TO_SEND    = "intent_markers";
	/**
	 * Holds a List of VippieMark to display; when it is present, the markers are drawn in purple
	 * and the camera may jump to the first of them.
	 */
	public static final String INTENT_MARKERS_RECEIVED   = "intent_received_markers";
	/**
	 * On launch it gives the zoom for the first received marker; on return it carries the camera
	 * zoom current at the moment of sending.
	 */
	public static final String INTENT_RECEIVED_ZOOM      = "intent_zoom";
	/**
	 * These three place extras are written only when the result comes from the nearby-places list.
	 */
	public static final String INTENT_PLACE_NAME         = "intent_place_name";
	public static final String INTENT_PLACE_URL          = "intent_place_url";
	public static final String INTENT_PLACE_ADDRESS      = "intent_place_address";
	public static final float DEFAULT_ZOOM_LEVEL = 14;
	
	/**
	 * Delay in milliseconds between the end of the own-location camera animation and the dropping
	 * of the marker there.
	 */
	private static final long MSG_MY_LOCATION_DELAY   = 1000; 
	private static final int MSG_ADD_MARKER_ON_MY_LOCATION = 0;
	private static final int MSG_SEARCH_FOR_LOCATION = 1;
	private static final int MSG_SET_LOCATION = 2;
	
	/**
	 * Kept so that onPause can cancel the enable-GPS dialog.
	 */
	private AlertDialog mGpsDialog = null;
	
	FloatingActionButton mMapTypeFab;
	LinearLayout mMapTypeOptions;
	FloatingActionButton mCenterMapFab;
	FloatingActionButton mPlacesFab;
	
	/**
	 * Last suggestion text chosen from the autocomplete list; afterTextChanged skips a new search
	 * when the field text equals it.
	 */
	String mCurrentInputSearch;
	
	protected GoogleMap mMap;
	AutoCompleteTextView autocompleteTextView;
	AutoAddresCompleteAdapter autoCompleteAdapter;
	ListView mNearbyLocationsList;

	private FragmentManager fm;
	private GeolocationManager geoMgr;
	
	/**
	 * Maps each picked marker to whether its info window is shown; its put and remove overrides
	 * also switch the send button on and off.
	 */
	MarkerHashMap<Marker, Boolean> mMarkers;

	EditMarkerTitleFragment editTitleFragment;
	LocationsAdapter mLocationsAdapter;

	protected Fragment mapFragment;
	RelativeLayout sendButton;
	protected RelativeLayout mapLayout;
	protected View sendSection;
	protected LinkedList<Marker> receivedMarkers;

	/**
	 * True when the caller asked for a location to be picked and returned; only then are map
	 * clicks, info-window edits and the own-location marker active.
	 */
	boolean startForResult = false;

	private GoogleApiClient mGoogleApiClient;

	/**
	 * Created in a field initializer, so it runs on the main thread, and every map and list update
	 * posted here happens there.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ADD_MARKER_ON_MY_LOCATION:
				// In view-only mode the own-location fix moves the camera but adds no marker.
				if (startForResult) {
					addNewMarkerAtPositionAndClearOld((LatLng) msg.obj);
				}
				break;
			case MSG_SEARCH_FOR_LOCATION:
				// Clears every map graphic before searching; mMarkers is not emptied here. The
				// results come back through onPlaces as MSG_SET_LOCATION.
				mMap.clear();
				new PlacesWebApiHelper().fetchPlacesByName(msg.obj.toString(),
						mMap.getCameraPosition().target, MapActivity.this);
				break;
			case MSG_SET_LOCATION:
				// Each place gets a tagged place marker, and the list adapter is rebuilt so that
				// onMarkerClick can look up the row of a tapped place.
				List<PlaceItem> itemList = (List<PlaceItem>) msg.obj;
				for (PlaceItem item : itemList) {
					addMarkerForPlace(item);
				}
				mLocationsAdapter = new LocationsAdapter(getContext(), itemList);
				mNearbyLocationsList.setAdapter(mLocationsAdapter);
				mLocationsAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_activity);
		// The client is connected in onStart and disconnected in onStop; FetchUrlForPlace depends
		// on it being connected.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Places.GEO_DATA_API)
				.addApi(Places.PLACE_DETECTION_API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		initMap();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		final LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Only the GPS provider is checked; when it is off, the enable-GPS dialog is shown and
		// kept in mGpsDialog.
		boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(!enabled) {
			mGpsDialog = RegistrationDialogProvider.getEnableGPSDialog(this).show();
		}
	}

	private void initMap() {
		// When Play services are missing, no view is wired at all; the error dialog from
		// areGoogleServicesOk finishes the activity when it is cancelled.
		if (areGoogleServicesOk()) {
			initUI();
			
			autocompleteTextView = (AutoCompleteTextView) findViewById(R.id.map_activity_autocomplete_tv);
			autoCompleteAdapter = new AutoAddresCompleteAdapter(this,
					R.layout.map_auto_complete_row);
			autocompleteTextView.setAdapter(autoCompleteAdapter);
			// Suggestions are filtered only after at least 6 typed characters.
			autocompleteTextView.setThreshold(6);

			sendSection = findViewById(R.id.send_section);
			mapLayout = (RelativeLayout) findViewById(R.id.map_layout);
			sendButton = (RelativeLayout) findViewById(R.id.map_goButton);
			if(sendButton != null) {
				// The button stays disabled until MarkerHashMap.put records the first marker.
				sendButton.setEnabled(false);
			}
			mPlacesFab = (FloatingActionButton) findViewById(R.id.places_fab);
			if(mPlacesFab != null) {
				mPlacesFab.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mNearbyLocationsList.setVisibility(
								isViewVisible(mNearbyLocationsList)
									? View.GONE 
									: View.VISIBLE);
						// The icon is chosen after the toggle, so a list that is now visible shows
						// ic_show_locations and a hidden one shows the expand icon.
						mPlacesFab.setImageResource(
								isViewVisible(mNearbyLocationsList)
									? R.drawable.ic_show_locations_expand 
									: R.drawable.ic_show_locations);
					}
				});
			}
			mCenterMapFab = (FloatingActionButton) findViewById(R.id.center_map_fab);
			if(mCenterMapFab != null) {
				mCenterMapFab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// getMyLocation is null until the map has a fix, and the tap is then
						// ignored.
						Location myLoc = mMap.getMyLocation();
						if (myLoc != null) {
							moveCameraTo(myLoc);
						}
					}
				});
			}
			mMapTypeOptions = (LinearLayout) findViewById(R.id.map_type_options);
			mMapTypeFab = (FloatingActionButton) findViewById(R.id.map_type_fab);
			if (mMapTypeFab != null) {
				mMapTypeFab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setMapOptionsVisible(!isViewVisible(mMapTypeOptions));
					}
				});
			}
			
			mNearbyLocationsList = (ListView) findViewById(R.id.map_nearby_locations);
			mNearbyLocationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping a nearby place clears the map and drops an orange marker at the
					// place; FetchUrlForPlace then returns the result and finishes, whether or not
					// the URL lookup succeeds.
					PlaceItem item = mLocationsAdapter.getItem(position);
					LatLng position1 = item.getLatLng();
					Marker noanimateMarker = noanimateMarker(position1);
					LinkedList<VippieMark> vmarks = new LinkedList<VippieMark>();
					vmarks.add(new VippieMark(noanimateMarker));
					FetchUrlForPlace(item, vmarks);
				}
			});
			
			TextView normal = (TextView) findViewById(R.id.map_menu_normal);
			if(normal != null) {
				normal.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						setMapOptionsVisible(false);
					}
				});
			}
			TextView terrain = (TextView) findViewById(R.id.map_menu_terrain);
			if(terrain != null) {
				terrain.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
						setMapOptionsVisible(false);
					}
				});
			}
			TextView satellite = (TextView) findViewById(R.id.map_menu_satellite);
			if(satellite != null) {
				satellite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						setMapOptionsVisible(false);
					}
				});
			}
			
			InfoWindowAdapter infoWindowAdapter = getInfoWindowAdapter();
			if(infoWindowAdapter != null) {
				mMap.setInfoWindowAdapter(infoWindowAdapter);
			}

			forceHideKeyboard();
			setListeners();
		}
	}

	/**
	 * Subclasses may override this; the base returns null, which keeps the map's default info
	 * windows.
	 */
	protected InfoWindowAdapter getInfoWindowAdapter() {
		return null;
	}

	/**
	 * Looks up the place by id through the Places client. On success with at least one place it
	 * copies the website URI into item, then always calls sendLocation, so a failed lookup still
	 * returns the place without a URL.
	 */
	final void FetchUrlForPlace(final PlaceItem item, final LinkedList<VippieMark> vmarks) {
		PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, item.getId());
		placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {
			@Override
			public void onResult(@NonNull PlaceBuffer places) {
				if (places.getStatus().isSuccess() && places.getCount() > 0) {
					final Place myPlace = places.get(0);
					if (myPlace.getWebsiteUri() != null ) {
						item.setUrl(myPlace.getWebsiteUri().toString());
					}
					Log.i("MapActivity Place found: " + myPlace.getName());
				} else {
			        Log.e("MapActivity Place not found");
				}
				sendLocation(vmarks, item);
				// PlaceBuffer holds data that must be released after use; sendLocation has already
				// copied what it needs.
				places.release();				
			}});		
	}

	final void setMapOptionsVisible(boolean visible) {
		mMapTypeOptions.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	final boolean isViewVisible(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Uses the autocomplete field's window token, so autocompleteTextView must already be bound.
	 */
	final void forceHideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(autocompleteTextView.getWindowToken(), 0);
	}

	/**
	 * If we just want to display already set markes or i we want to pick
	 * additional marker and come back to chat
	 */
	private void extractDataFromBundle() {
		// Runs from onMapReady because it needs mMap; it assumes the launching intent carries
		// extras.
		Bundle b = getIntent().getExtras();

		startForResult = getIntent().getExtras().getBoolean(
				INTENT_MARKERS_TO_SEND, false);

		// View-only mode hides the send button; pick mode follows the first own-location fix so
		// that a marker is dropped there.
		if (!startForResult) {
			sendButton.setVisibility(View.GONE);
		} else {
			mMap.setOnMyLocationChangeListener(this);
		}
		mMap.setMyLocationEnabled(true);
		
		// just show the map for already selected markers.
		if (b.containsKey(INTENT_MARKERS_RECEIVED)) {
			// Displays the received markers; the camera then jumps to the first marker only when a
			// zoom extra is present as well.
			putMarkersOnMap((List<VippieMark>) b.get(INTENT_MARKERS_RECEIVED));
			setupStartMoveCamera();
		}
	}

	/**
	 * Moves the camera without animation; the zoom extra is expected only together with at least
	 * one received marker.
	 */
	protected void setupStartMoveCamera() {
		Bundle b = getIntent().getExtras();
		if (b.containsKey(INTENT_RECEIVED_ZOOM)) {
			float zoom = b.getFloat(INTENT_RECEIVED_ZOOM);
			Marker m = receivedMarkers.get(0);
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(m.getPosition(), zoom));
		}
	}

	/**
	 * Each received mark becomes a purple marker with a background address lookup; an empty text
	 * becomes a single-space title. receivedMarkers is created on first use and keeps the markers
	 * in input order.
	 */
	private void putMarkersOnMap(List<VippieMark> vippieMarkers) {
		for (VippieMark vippieMark : vippieMarkers) {
			String title = " ";
			if (!TextUtils.isEmpty(vippieMark.getText())) {
				title = vippieMark.getText();
			}

			Marker marker = mMap.addMarker(new MarkerOptions().title(title)
					.icon(getBitmapDescriptorMarker())
					.position(vippieMark.getLatLng()));
			askForAddresForMarker(marker);

			if (receivedMarkers == null) {
				receivedMarkers = new LinkedList<Marker>();
			}
			receivedMarkers.add(marker);
		}
	}

	private BitmapDescriptor getBitmapDescriptorMarker() {
		return BitmapDescriptorFactory
				.fromResource(R.drawable.map_marker_purple);
	}

	// =============================================================================
	// Setup methods
	// =============================================================================

	private void setListeners() {
		ImageButton imageButton = (ImageButton) findViewById(R.id.map_acitivty_search_btn);
		if(imageButton != null) {
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Drops any pending search and queues an immediate one with the current field
					// text.
					mHandler.removeMessages(MSG_SEARCH_FOR_LOCATION);
					Message msg = mHandler.obtainMessage(
							MSG_SEARCH_FOR_LOCATION,
							autocompleteTextView.getText());
					mHandler.sendMessageDelayed(msg, 0);
				}
			});
		}

		ImageButton imageButtonMY = (ImageButton) findViewById(R.id.map_activity_mymapLocationButton);
		if(imageButtonMY != null) {
			imageButtonMY.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					forceHideKeyboard();
					// onMyLocationChange unregisters itself after one fix, so each tap here
					// re-registers it and yields one more camera move and, in pick mode, a marker.
					mMap.setOnMyLocationChangeListener(MapActivity.this);
					mMap.setMyLocationEnabled(true);
				}
			});
		}
		
		autocompleteTextView
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						forceHideKeyboard();
						Address addres = autoCompleteAdapter.getAddres(position);
						// Remembered so that the suggestion text placed in the field does not
						// start another search.
						mCurrentInputSearch = autoCompleteAdapter.getItem(position);
						final LatLng locationToSearch = new LatLng(
								addres.getLatitude(), addres.getLongitude());
						moveToPosition(locationToSearch);
					}
				});
		autocompleteTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.d("xxx afterTextChanged");
				// Debounces typing: with more than 2 characters, each change replaces the pending
				// search with one 700 ms later, so typing "Ber" and then "Berl" within 700 ms
				// searches only once. msg.obj is the Editable itself, so the search reads the text
				// as it is when it runs.
				if (s.length() > 2 && !s.toString().equals(mCurrentInputSearch) ) {
					mHandler.removeMessages(MSG_SEARCH_FOR_LOCATION);
					Message msg = mHandler.obtainMessage(
							MSG_SEARCH_FOR_LOCATION, s);
					mHandler.sendMessageDelayed(msg, 700);
				} else {
					// Short or unchanged text closes the dropdown and empties the suggestions.
					autocompleteTextView.dismissDropDown();
					autoCompleteAdapter.clear();
				}
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every marker in mMarkers is sent, without place details.
				LinkedList<VippieMark> markers = new LinkedList<VippieMark>();
				for (Marker marker : mMarkers.keySet()) {
					markers.add(new VippieMark(marker));
				}
				sendLocation(markers);
			}
		});
	}
	
	final void moveToPosition(final LatLng locationToMove) {
		// Zoom 15; the marker is added only in onFinish, so an interrupted animation adds no
		// marker.
		CameraPosition pos = new CameraPosition.Builder().target(locationToMove).zoom(15).build();

		autocompleteTextView.clearFocus();
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(pos), new CancelableCallback() {
					@Override
					public void onFinish() {
						addNewMarkerAtPositionAndClearOld(locationToMove);
					}

					@Override
					public void onCancel() {
					}
				});
		autocompleteTextView.dismissDropDown();
	}
	
	final void sendLocation(LinkedList<VippieMark> vippieMarks) {
		sendLocation(vippieMarks, null);
	}

	/**
	 * Puts the marker list, the current zoom and, if given, the place fields into the result, sets
	 * RESULT_OK and finishes the activity.
	 */
	final void sendLocation(LinkedList<VippieMark> vippieMarks, PlaceItem item) {
		Intent intent = new Intent();
		intent.putExtra(INTENT_MARKERS_TO_SEND, vippieMarks);
		intent.putExtra(INTENT_RECEIVED_ZOOM, mMap.getCameraPosition().zoom);
		if (item != null) {
			intent.putExtra(INTENT_PLACE_NAME, item.getName());
			intent.putExtra(INTENT_PLACE_URL, item.getUrl());
			intent.putExtra(INTENT_PLACE_ADDRESS, item.getAddress());
		}
		setResult(RESULT_OK, intent);
		Log.d("xxxA maps zoom on finish=" + mMap.getCameraPosition().zoom);
		finish();
	}

	private void initUI() {
		// mMarkers must exist before any listener runs, because handleSetMarkerToPoint and the
		// MarkerHashMap overrides use it.
		mMarkers = new MarkerHashMap<Marker, Boolean>();
		fm = getSupportFragmentManager();
		geoMgr = VippieApplication.getFeaturesManager().getGeolocationManager();
		
		editTitleFragment = (EditMarkerTitleFragment) fm.findFragmentById(R.id.map_editTitle);
		FragmentTransaction ft = fm.beginTransaction();
		ft.show(editTitleFragment);
		ft.commit();
		
		mapFragment = fm.findFragmentById(R.id.map);
		((SupportMapFragment)mapFragment).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// The map's own location button is hidden; center_map_fab and the my-location button take
		// its place.
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
		
		// Must run before setMapListeners, which reads startForResult set here.
		extractDataFromBundle();
		setMapListeners();
	}
	
	/**
	 * check the google play services.
	 * 
	 * @return false if google play services are not available
	 */
	private boolean areGoogleServicesOk() {
		// Any result other than SUCCESS shows the Play services error dialog with request code 1,
		// and cancelling that dialog finishes the activity.
		int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
		if (isAvailable == ConnectionResult.SUCCESS) {
			return true;
		} else {
			Log.e("Is google play services available: " + isAvailable);
			GooglePlayServicesUtil.getErrorDialog(isAvailable, this,
					1,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					}).show();
			return false;
		}
	}

	/**
	 * Each call starts a new task; the geocoder runs off the main thread and the snippet is set
	 * back on it.
	 */
	protected void askForAddresForMarker(Marker marker) {
		SetAddressToMarkerAsyncTask addresForMarkerAsyncTask = new SetAddressToMarkerAsyncTask();
		addresForMarkerAsyncTask.setMarker(marker);
		addresForMarkerAsyncTask.execute();
	}

	private void setMapListeners() {
		// The activity registers with the geolocation manager in both modes; the map click,
		// long-click, info-window and marker listeners are added only in pick mode.
		geoMgr.addListener(this);
		if (startForResult) { // im start edit mode
			mMap.setOnMapLongClickListener(new OnMapLongClickListener() {
				@Override
				public void onMapLongClick(LatLng point) {
					handleSetMarkerToPoint(point);
				}
			});
			mMap.setOnMyLocationChangeListener(this);

			mMap.setOnMapClickListener(this);
			mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					if (mMarkers == null) {
						Log.e( "Marker shouldn't be null!");
						mMarkers = new MarkerHashMap<Marker, Boolean>();
					}
					// Boolean.TRUE.equals turns a marker missing from mMarkers into false instead
					// of failing on null.
					boolean oldVisibility = Boolean.TRUE.equals(mMarkers.get(marker));
					Log.d("MapActivity: wasInfoWindowVisiable: " + oldVisibility);
					mMarkers.put(marker, !oldVisibility);
					editTitleFragment.setActiveMarker(marker);

					final LatLng position = marker.getPosition();
					LatLng mapTarget = mMap.getCameraPosition().target;

					// If the camera already sits at the shifted target, the keyboard opens at
					// once; otherwise it opens after the camera animation finishes, and never if
					// that animation is cancelled.
					if (fixPositionToFitMarkerOnScreen(position).equals(mapTarget)) {
						editTitleFragment.showKeyboardOnEditText();
					} else {
						mMap.animateCamera(CameraUpdateFactory.newLatLng(fixPositionToFitMarkerOnScreen(position)),
								new CancelableCallback() {
									@Override
									public void onFinish() {
										editTitleFragment.showKeyboardOnEditText();
									}

									@Override
									public void onCancel() {
									}
								});
					}
				}
			});
			mMap.setOnMarkerClickListener(new OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					editTitleFragment.setActiveMarker(marker);
					mMarkers.put(marker, true);
					// Only markers from addMarkerForPlace carry a PlaceItem tag; tapping one
					// reveals the list and scrolls to its row, while other markers are geocoded
					// only if they still lack a snippet.
					if (marker.getTag() != null) {  // it is my place marker :)
						PlaceItem placeItem = (PlaceItem) marker.getTag();
						mNearbyLocationsList.setVisibility(View.VISIBLE);
						int position = mLocationsAdapter.getPlacePosition(placeItem);
						mNearbyLocationsList.smoothScrollToPosition(position);
					} else if (TextUtils.isEmpty(marker.getSnippet())) {
						askForAddresForMarker(marker);
					}
					// Returning false keeps the map's default behaviour of centering on the marker
					// and opening its info window.
					return false; // return false - to also require map to center
				}
			});
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mGpsDialog != null) {
			mGpsDialog.cancel();
		}
	}

	/**
	 * Converts the marker to a screen point, moves it up by the margin dimension and converts
	 * back. With a margin of 100 px and the marker at y=800, the target is the point at y=700, so
	 * centering on it leaves the marker 100 px below the screen center.
	 */
	final LatLng fixPositionToFitMarkerOnScreen(LatLng positionLatLng) {
		Projection projection = mMap.getProjection();
		Point position = projection.toScreenLocation(positionLatLng);
		int dimentionTopMargin = getResources().getDimensionPixelSize(R.dimen.map_top_margin_for_marker_in_edit_mode);
		position.y -= dimentionTopMargin;
		return projection.fromScreenLocation(position);
	}
	
	/**
	 * Null checks are needed because onDestroy also runs when Play services were missing or the
	 * map never arrived.
	 */
	private void removeMapListeners() {
		if (geoMgr != null) {
			geoMgr.removeListener(this);
		}
		if(mMap != null) {
			mMap.setOnMapLongClickListener(null);
			mMap.setOnMyLocationChangeListener(null);
			mMap.setOnMapClickListener(null);
			mMap.setOnInfoWindowClickListener(null);
		}
	}

	final static int SHOW_FRAGMENT = 1;
	final static int HIDE_FRAGMENT = 0;
	final static int SWITCHHIST_HIDE_SHOW_FRAGMENT = 2;
	 
	/**
	 * Applies fade animations; the transaction is committed even when the fragment is already in
	 * the requested state.
	 */
	public void toggleFragmentShowHide(Fragment fragment, int toggleOption) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(android.R.anim.fade_in,
				android.R.anim.fade_out);

		switch (toggleOption) {
		case HIDE_FRAGMENT:
			if (!fragment.isHidden()) {
				ft.hide(fragment);
			}
			break;
		case SHOW_FRAGMENT:
			if (fragment.isHidden()) {
				ft.show(fragment);
			}
			break;
		case SWITCHHIST_HIDE_SHOW_FRAGMENT:
			if (fragment.isHidden()) {
				ft.show(fragment);
			} else{
				ft.hide(fragment);
			}
			break;
		}
		ft.commit();
	}

	// if we click on the map --> we add a marker for our position
	@Override
	public void onMapClick(LatLng point) {
		handleSetMarkerToPoint(point);
	}
	
	final void handleSetMarkerToPoint(LatLng point1) {
		for (Marker marker : mMarkers.keySet()) {
			// Unboxing is safe, because every value put into mMarkers is a non-null Boolean.
			boolean wasInfoWindowVisiable = mMarkers.get(marker);
			if (wasInfoWindowVisiable) {
				mMarkers.put(marker, false); // set information invisible.
				marker.hideInfoWindow();
			}
		}
		// Info windows are hidden first, then every marker is replaced by a single one at the
		// point.
		addNewMarkerAtPositionAndClearOld(point1);
	}

	// ==== Markers =======================================
	final Marker addNewMarkerAtPositionAndClearOld(LatLng point) {
		// for now delete all
		String title = editTitleFragment.getActiveText();
		// The active title is read before the map is cleared, then reapplied to the new marker so
		// an edited title carries over.
		mMap.clear(); // delete all markers
		// clear is not overridden in MarkerHashMap, so the send button stays enabled, and the put
		// below keeps it so.
		mMarkers.clear();

		Marker mark = noanimateMarker(point);
		mark.setTitle(title);
		mMarkers.put(mark, true);
		forceHideKeyboard();
		return mark;
	}
	
	final void moveCameraTo(Location location) {
		// Animates to the location at zoom 15.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15);
		mMap.animateCamera(cameraUpdate);
	}

	/**
	 * Clears every map graphic, adds an orange marker, starts a nearby-places fetch around it
	 * (whose results arrive in onPlaces) and a reverse geocode, and opens its info window.
	 */
	final Marker noanimateMarker(LatLng point) {
		mMap.clear(); // delete all markers
		Marker marker = addMarker(point, R.drawable.map_marker_orange);
		new PlacesWebApiHelper().fetchPlaces(marker.getPosition(), this);
		askForAddresForMarker(marker);
		marker.showInfoWindow();
		return marker;
	}

	private Marker addMarker(LatLng point, int resId) {
		return mMap.addMarker(new MarkerOptions().position(point).icon(BitmapDescriptorFactory.fromResource(resId)));		
	}
	
	final Marker addMarkerForPlace(PlaceItem item) {
		Marker marker = addMarker(item.getLatLng(), R.drawable.map_marker_place);
		// The tag is what onMarkerClick uses to tell place markers from picked ones.
		marker.setTag(item);
		marker.showInfoWindow();
		return marker;
	}

	/**
	 * Asks the platform geocoder for up to 5 addresses; an IOException is logged and yields an
	 * empty list. It is called from the background task.
	 */
	final List<Address> getAddresses(LatLng position) {
		Geocoder geocoder;
		List<Address> addresses = new ArrayList<Address>();
		try {
			geocoder = new Geocoder(getContext());
			addresses = geocoder.getFromLocation(position.latitude, position.longitude, 5);
		} catch (IOException e) {
			Log.w("Error in taking address from location", e);
		}
		return addresses;
	}

    final String getAddressString(Address addresses) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < addresses.getMaxAddressLineIndex(); i++) {
			builder.append(addresses.getAddressLine(i) + ", ");
		}
		builder.append(addresses.getAddressLine(addresses
				.getMaxAddressLineIndex()));

		return builder.toString();
	}

	@Override
	public void onMyLocationChange(Location location) {
		final LatLng position = new LatLng(location.getLatitude(), location.getLongitude());

		// Animates for 2000 ms to zoom 14, then after a further 1000 ms posts the own-location
		// marker message; a cancelled animation posts nothing.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, DEFAULT_ZOOM_LEVEL), 2000, new CancelableCallback() {
					@Override
					public void onFinish() {
						Message msg = Message.obtain(mHandler, MSG_ADD_MARKER_ON_MY_LOCATION, position);
						mHandler.sendMessageDelayed(msg, MSG_MY_LOCATION_DELAY);
					}

					@Override
					public void onCancel() {
					}
				});
		// Unregistering here means only the first fix after each registration moves the camera.
		mMap.setOnMyLocationChangeListener(null);
	}

	final void refreshMarkerInfoWindow(Marker overlayMarker) {
		// Hiding and showing again redraws the open info window with the new snippet; a closed
		// window is left alone.
		if (overlayMarker.isInfoWindowShown()) { // if title of marker is
													// actually shown.
			overlayMarker.hideInfoWindow(); // whole popup with title and
											// description disappears,
			overlayMarker.showInfoWindow(); // after we show it with same
											// info
		}
	}

	public void removeMarkerFromList(Marker marker) {
		// Removing the last entry disables send; the map is cleared of every graphic, not just
		// this marker.
		mMarkers.remove(marker);
		mMap.clear();
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.d("MapActivity onConnected()");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d("MapActivity onConnectionSuspended()");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d("MapActivity onConnectionFailed()");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connect here and disconnect in onStop keep the Places client tied to the visible
		// lifetime.
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Detaching the listeners stops the geolocation manager and the map from calling back into
		// a destroyed activity.
		removeMapListeners();
		super.onDestroy();
	}

	// ==== LocationListener stuff ============================
	@Override
	public void onLocationReceived(Location location) {
		Log.d("Your location is= " + location.toString());
	}

	@Override
	public String getName() {
		return getString(R.string.map_activity_title);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.maps, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
	    SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
    			// Submitting a query queues a search 700 ms later; returning false lets the
    			// SearchView carry on with its default submit handling.
    			Message msg = mHandler.obtainMessage(MSG_SEARCH_FOR_LOCATION, query);
    			mHandler.sendMessageDelayed(msg, 700);
                return false;
            }
        });
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case R.id.map_menu_normal:
		    if (mMap != null) {
		    	mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		    }
		    break;
		case R.id.map_menu_terrain:
		    if (mMap != null) {
		    	mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		    }
		    break;
		case R.id.map_menu_satellite:
		    if (mMap != null) {
		    	mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		    }
		    break;
		case R.id.map_menu_refresh:
			// After clearing the map this case falls through, so the superclass decides the return
			// value.
			mMap.clear();
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}

	@Override
	public void onPlaces(List<PlaceItem> placeItems) {
		Message msg = new Message();
		msg.what = MSG_SET_LOCATION;
		msg.obj = placeItems;
		mHandler.sendMessage(msg);
	}

	/**
	 * Counts and items come from entries rather than the ArrayAdapter's own storage, so the
	 * adapter is empty until setEntries is called.
	 */
	public class AutoAddresCompleteAdapter extends ArrayAdapter<String> {
		private List<Address> entries;

		public AutoAddresCompleteAdapter(
				Context context,
				int textViewResourceId) {
			super(context, textViewResourceId);
		}

		public void setEntries(List<Address> entries) {
			this.entries = entries;
		}

		@Override
		public int getCount() {
			return entries == null ? 0 : entries.size();
		}

		public Address getAddres(int index) {
			return entries.get(index);
		}

		@Override
		public String getItem(int index) {
			// Joins the first three address lines, e.g. "Main St 1", "Springfield" and "USA"
			// become "Main St 1, Springfield, USA".
			return entries.get(index).getAddressLine(0) + ", "
					+ entries.get(index).getAddressLine(1) + ", "
					+ entries.get(index).getAddressLine(2);
		}
	}

	/**
	 * Hash map that disables button when no markers are added and enable otherwise.
	 */
	class MarkerHashMap<K, V> extends HashMap<K, V>{

		MarkerHashMap() {
			super();
		}

		@Override
		public V put(K k, V v) {
			V put = super.put(k, v);
			if (!sendButton.isEnabled()) {
				sendButton.setEnabled(true);
			}
			return put;
		}
		
		@Override
		public V remove(Object k) {
			V remove = super.remove(k);
			if (size() <= 0) {
				sendButton.setEnabled(false);
			}
			return remove;
		}
	}

	/**
	 * This set the approximate address to marker in background.
	 */
	class SetAddressToMarkerAsyncTask extends AsyncTask<Void, Void, List<Address>> {
		Marker marker;
		LatLng latLng;

		SetAddressToMarkerAsyncTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			// The position is read in onPreExecute on the main thread, since Marker objects may be
			// touched only there; doInBackground uses only this copy.
			latLng = marker.getPosition();
			super.onPreExecute();
		}

		@Override
		protected List<Address> doInBackground(Void... params) {
			List<Address> addresses = getAddresses(latLng);
			return addresses;
		}

		@Override
		protected void onPostExecute(List<Address> addresses) {
			super.onPostExecute(addresses);
			// With no address found, the marker's snippet is left as it was.
			if (addresses.size() > 0) {
				String addressInfo = getAddressString(addresses.get(0));
				setMarkerToAdress(addressInfo);
			}
		}

		private void setMarkerToAdress(String formatedAddress) {
			if (TextUtils.isEmpty(formatedAddress)) {
				marker.setSnippet("");
			} else {
				// The address is prefixed with the localized map_nearby string before the info
				// window is refreshed.
				marker.setSnippet(getResources().getString(R.string.map_nearby) + " " + formatedAddress);
			}
			refreshMarkerInfoWindow(marker);
		}

		public void setMarker(Marker marker) {
			this.marker = marker;
		}
	}
}
