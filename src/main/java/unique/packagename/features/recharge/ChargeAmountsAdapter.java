/*
 * Adapter that turns RechargeAmount entries into rows of the recharge list. Each row shows either
 * a formatted amount with a cycling background image or a plain description. A click calls the
 * activity's requestPurchaseOnItemClick with the row position. The activity's
 * GetRechargeAmountListSoapRequest creates it with the parsed server response.
 */
package unique.packagename.features.recharge;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.vippie2.R;

import unique.packagename.features.balance.Money;

class ChargeAmountsAdapter extends ArrayAdapter<RechargeAmount> {
		final AccountFragmentActivity activity;
		// number of background images cycled for value rows
		private static final int VALUE_BG_IMAGES_AMOUNT = 5;
		/**
		 * The same array given to ArrayAdapter, read directly by position in getView.
		 */
		private final RechargeAmount[] mAmountsArray;
		
		
		public ChargeAmountsAdapter(AccountFragmentActivity activity, Context context, int textViewResourceId, RechargeAmount[] values) {
	        super(context, textViewResourceId, values);	
	        this.activity = activity;
			mAmountsArray = values;
	    }
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; only a null convertView is inflated anew.
			if (convertView == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				convertView = vi.inflate(R.layout.recharge_list_row, null);
			}

			if (mAmountsArray != null) {
				RechargeAmount rechargeItem = mAmountsArray[position];
				if (rechargeItem != null) {
					TextView descText  = (TextView)convertView.findViewById(R.id.recharge_row_desc);
					TextView valueText = (TextView)convertView.findViewById(R.id.recharge_row_value);
					ImageView valueBg = (ImageView) convertView.findViewById(R.id.row_value_bg);
					// Amount rows take priority: an amount of 25.0 formats to "25" with the "0"
					// pattern before the currency is added. Rows with only a description show it
					// with an empty value, and rows with neither are blanked so a recycled view
					// does not keep old text.
					if (rechargeItem.getAmount()!=null) {
					    descText.setText(activity.getText(R.string.recharge_entry_text));
						valueText.setText(Money.getFormatedValueCurrency(AccountFragmentActivity.VALUE_WITH_CURR.format(rechargeItem.getAmount())));						
						valueBg.setImageDrawable(getValueBgForPosition(position));							
					} else if (rechargeItem.getDescription()!=null) {
						descText.setText(rechargeItem.getDescription());						
						valueText.setText(""); //$NON-NLS-1$
					} else {
						descText.setText(""); //$NON-NLS-1$
						valueText.setText(""); //$NON-NLS-1$
					}					
				}	
				// The listener is replaced on every bind, so a recycled view always reports its
				// current position.
				convertView.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						// request purchase
						activity.requestPurchaseOnItemClick(position);						
					}
				});
			}			
			return convertView;
		}
		
		public Drawable getValueBgForPosition(int position) {
			Drawable bg;
			// Cycles five backgrounds by position: position 7 gives 7 % 5 = 2, which is buy2. The
			// default branch is reached only for a negative position, for example -1 % 5 = -1.
			switch (position % VALUE_BG_IMAGES_AMOUNT) {
				case 0:
					bg = activity.getResources().getDrawable(R.drawable.buy);
					break;
				case 1:
					bg = activity.getResources().getDrawable(R.drawable.buy1);
					break;
				case 2:
					bg = activity.getResources().getDrawable(R.drawable.buy2);
					break;
				case 3:
					bg = activity.getResources().getDrawable(R.drawable.buy3);
					break;
				case 4:
					bg = activity.getResources().getDrawable(R.drawable.buy4);
					break;
	
				default:
				    bg = activity.getResources().getDrawable(R.drawable.buy);
					break;
			}
			return bg;
		}		
		
	}
