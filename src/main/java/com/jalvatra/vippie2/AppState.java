package com.jalvatra.vippie2;

/**
 * State of the old front end, held by its base activities as a static field.
 */
public class AppState {
}
