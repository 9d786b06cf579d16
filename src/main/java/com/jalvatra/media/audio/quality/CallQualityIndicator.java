/*
 * Turns call statistics text into a call-quality icon and an encryption icon. parseStats scans
 * lines for a MOS value, which setMos wraps in a MosFilter, and for an SRTP status; getQualityIcon
 * returns the icon of the first shared MosRange that filter matches, and getEncryptionIcon picks
 * one of two drawables from the SRTP flag.
 */
package com.jalvatra.media.audio.quality;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.jalvatra.vippie2.R;

import java.util.ArrayList;
import java.util.List;

public class CallQualityIndicator implements CallIndicator {
	/**
	 * Filled once by the static initializer; findRange stops at the first match, so the order of
	 * entries decides which icon wins.
	 */
	private static final List ranges = new ArrayList();
	
	private static void initRanges() {
		ranges.add(new MosRange(0,    3.1f, R.drawable.ic_call_quality_mos_poor));
		ranges.add(new MosRange(3.1f, 4.5f, R.drawable.ic_call_quality_mos_very_good));
	}
	
	static {
		initRanges();
	}
	
	private MosFilter qualityFilter;
	private boolean mosAvailable;
	private boolean srtpActive;

	@Override
	public Drawable getQualityIcon(Context context) {
		MosRange range = findRange();
		// With no filter yet, or a MOS that matches no range, the icon is null.
		return range != null ? context.getResources().getDrawable(range.iconResId) : null;
	}
	
	@Override
	public Drawable getEncryptionIcon(Context context) {
		return isSrtpActive() ? context.getResources().getDrawable(R.drawable.call_encrypted) : 
			context.getResources().getDrawable(R.drawable.call_unencrypted);
	}

	private MosRange findRange() {
		MosRange result = null;
		
		if (qualityFilter != null) {
			for (Object _range : ranges) {
				MosRange range = (MosRange) _range;
				
				if (qualityFilter.matches(range)) {
					result = range;
					break;
				}
			}
		}
		
		return result;
	}
	
	@Override
	public void clearMos() {
		// Only the flag is reset; the last filter stays, so getQualityIcon still returns the
		// previous MOS icon.
		mosAvailable = false;
	}
	
	@Override
	public boolean hasMos() {
		return mosAvailable;
	}
	
	public void setMos(float mos) {
		qualityFilter = new MosFilter(mos);
		// A MOS within 0.001 of zero counts as absent, yet the filter is still replaced.
		mosAvailable = !approxEquals(mos, 0);
	}
	
	private boolean approxEquals(float a, float b) {
		return Math.abs(a - b) < 0.001f; 
	}
	
	public void parseStats(String input){
		String[] lines = input.split("[\r\n]+");
		for (String line : lines){
			if (line.contains("MOS")){
				// Everything after the first '=' is parsed; Float.parseFloat trims surrounding
				// spaces, and a line without '=' gives indexOf -1, so the whole line is parsed.
				String mosStr = line.substring(line.indexOf("=")+1);
				float aF = Float.parseFloat(mosStr);
				setMos(aF);
			}
			if (line.contains("SRTP")){
				if (line.contains("Active")){
					srtpActive = true;
				} else srtpActive = false;
			}
		}
	}
	
	public boolean isSrtpActive() {
		return srtpActive;
	}
}
