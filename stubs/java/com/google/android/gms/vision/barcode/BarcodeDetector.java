// Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (old play-services-vision, not served): decodes
// the barcodes of a frame with zxing (QR codes only, or every format zxing reads).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

	public static class Builder {
		private int formats = Barcode.ALL_FORMATS;

		public Builder(Context context) {
		}

		public Builder setBarcodeFormats(int formats) {
			this.formats = formats;
			return this;
		}

		public BarcodeDetector build() {
			return new BarcodeDetector(formats);
		}
	}

	private final int formats;

	BarcodeDetector(int formats) {
		this.formats = formats;
	}

	@Override
	public SparseArray<Barcode> detect(Frame frame) {
		SparseArray<Barcode> found = new SparseArray<Barcode>();
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		if ((formats & Barcode.QR_CODE) != 0) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame.getLuminance(), frame.getWidth(),
				frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false);
		try {
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			// Formats other than QR are reported as ALL_FORMATS here; the library gives each
			// barcode its own format constant.
			int format = result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? Barcode.QR_CODE : Barcode.ALL_FORMATS;
			// At most one barcode per frame is returned here; the library returns every one it
			// finds.
			found.append(0, new Barcode(format, result.getText(), result.getText()));
		} catch (NotFoundException e) {
			// no barcode in this frame
		}
		return found;
	}
}
