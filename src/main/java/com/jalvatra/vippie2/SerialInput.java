/*
 * Declares an empty Activity subclass that adds nothing to Activity.
 */
package com.jalvatra.vippie2;

import android.app.Activity;

public class SerialInput extends Activity {
}
