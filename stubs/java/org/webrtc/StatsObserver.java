// Stand-in for org.webrtc.StatsObserver (custom WebRTC build, not served): receives a peer connection's stats.
package org.webrtc;

public interface StatsObserver {
	void onComplete(StatsReport[] reports);
}
