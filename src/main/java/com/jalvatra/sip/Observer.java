/*
 * Receives update, progress and source-change notifications from an ObservableSource.
 */
package com.jalvatra.sip;

public interface Observer {
    public void onUpdate();
    public void onProgress(int percentDone, int left);
    public void onSourceChanged(ObservableSource source);
}
