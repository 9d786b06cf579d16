/*
 * Holds a list row's child views, so that ContactsCursorAdapter can bind recycled rows without
 * looking the views up again.
 */
package unique.packagename.contacts.view;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder {
	TextView name;	
	TextView presenceText;
	ImageView avatar;
	ImageView videoIndicator;
	Animation animationProfileVideoPlay;
	TextView header;
	View sectionLine;
	View action;

}
