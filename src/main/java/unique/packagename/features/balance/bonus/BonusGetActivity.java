package unique.packagename.features.balance.bonus;

import android.os.Bundle;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.VippieActionBarActivity;

/**
 * How to get more bonus minutes. Bonuses are off in this build (VParameters.BONUS_ENABLED), so it
 * only says so.
 */
public class BonusGetActivity extends VippieActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(R.string.account_bonus_empty);
		setContentView(text);
	}

	@Override
	public String getName() {
		return getString(R.string.account_bonus_get_more);
	}
}
