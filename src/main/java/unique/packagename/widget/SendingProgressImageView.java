package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalvatra.vippie2.R;

/**
 * The delivery mark of an outgoing message: sending (0), sent to the server (1), delivered (2),
 * read (3, shown as delivered when read receipts are off), or failed when the event has an error.
 */
public class SendingProgressImageView extends ImageView {

	public SendingProgressImageView(Context context) {
		super(context);
	}

	public SendingProgressImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SendingProgressImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void readyView(int state, Object error, boolean readReceipts) {
		int image;
		if (isError(error)) {
			image = R.drawable.state_failed;
		} else {
			switch (state) {
			case 0:
				image = R.drawable.state_sending;
				break;
			case 1:
				image = R.drawable.state_sent;
				break;
			case 3:
				image = readReceipts ? R.drawable.state_read : R.drawable.state_delivered;
				break;
			default:
				image = R.drawable.state_delivered;
				break;
			}
		}
		setImageResource(image);
		setTag(image);
	}

	private static boolean isError(Object error) {
		if (error == null || Boolean.FALSE.equals(error) || "".equals(error)) {
			return false;
		}
		return !(error instanceof Number) || ((Number) error).intValue() != 0;
	}
}
