/*
 * A source that observers can subscribe to, with explicit start and stop.
 */
package com.jalvatra.sip;

public interface ObservableSource {
    public void addObserver(Observer o);
    public void removeObserver(Observer o);
    public void start();
    public void stop();        
}
