// Stand-in for com.google.android.gms.maps.model.Marker (old play-services-maps, not served): a marker kept by
// the stand-in GoogleMap, with its title, snippet, tag and info window state.
package com.google.android.gms.maps.model;

public final class Marker {

	/** The map a marker belongs to, told when the marker goes or opens its info window. */
	public interface Owner {
		void onMarkerRemoved(Marker marker);

		void onInfoWindowShown(Marker marker);
	}

	private final Owner owner;
	private LatLng position;
	private String title;
	private String snippet;
	private Object tag;
	private boolean infoWindowShown;

	public Marker(Owner owner, MarkerOptions options) {
		this.owner = owner;
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	/** Only one info window is open at a time: opening this one closes the others. */
	public void showInfoWindow() {
		infoWindowShown = true;
		owner.onInfoWindowShown(this);
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		infoWindowShown = false;
		owner.onMarkerRemoved(this);
	}
}
