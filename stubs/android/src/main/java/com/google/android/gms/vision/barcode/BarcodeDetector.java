/*
 * STAND-IN for com.google.android.gms.vision.barcode.BarcodeDetector (the Play services vision client
 * cannot run under Robolectric; see stubs/android). Written from the app's call sites and the public API
 * docs. Decoding is done with ZXing (com.google.zxing:core): the frame's Bitmap pixels go into an
 * RGBLuminanceSource read by a MultiFormatReader (through GenericMultipleBarcodeReader, so a frame can
 * hold several codes), limited to the formats set on the builder.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {
    private static final int[] VISION_FORMATS = {
            Barcode.CODE_128, Barcode.CODE_39, Barcode.CODE_93, Barcode.CODABAR, Barcode.DATA_MATRIX,
            Barcode.EAN_13, Barcode.EAN_8, Barcode.ITF, Barcode.QR_CODE, Barcode.UPC_A, Barcode.UPC_E,
            Barcode.PDF417, Barcode.AZTEC};
    private static final BarcodeFormat[] ZXING_FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC};

    private final Map<DecodeHintType, Object> hints;

    private BarcodeDetector(int formats) {
        List<BarcodeFormat> wanted = new ArrayList<>();
        for (int i = 0; i < VISION_FORMATS.length; i++) {
            if (formats == Barcode.ALL_FORMATS || (formats & VISION_FORMATS[i]) != 0) wanted.add(ZXING_FORMATS[i]);
        }
        Map<DecodeHintType, Object> h = new EnumMap<>(DecodeHintType.class);
        h.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        h.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        this.hints = h;
    }

    /** Decodes the barcodes in the frame's bitmap; keys are 0..n-1. */
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        if (frame == null) throw new IllegalArgumentException("No frame supplied.");
        SparseArray<Barcode> out = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null) return out;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);

        // Same text and format found twice (e.g. by both binarizers) counts once.
        Map<String, Result> found = new LinkedHashMap<>();
        decodeInto(new BinaryBitmap(new HybridBinarizer(source)), found);
        if (found.isEmpty()) decodeInto(new BinaryBitmap(new GlobalHistogramBinarizer(source)), found);

        int key = 0;
        for (Result r : found.values()) {
            String text = r.getText();
            out.append(key++, new Barcode(toVisionFormat(r.getBarcodeFormat()), text, text));
        }
        return out;
    }

    private void decodeInto(BinaryBitmap image, Map<String, Result> found) {
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            Result[] results = new GenericMultipleBarcodeReader(reader).decodeMultiple(image, hints);
            for (Result r : results) found.putIfAbsent(r.getBarcodeFormat() + "\u0000" + r.getText(), r);
        } catch (NotFoundException e) {
            // no code in this frame
        }
    }

    private static int toVisionFormat(BarcodeFormat format) {
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (ZXING_FORMATS[i] == format) return VISION_FORMATS[i];
        }
        return Barcode.ALL_FORMATS;
    }

    /** The call site's {@code b.c.a.a.g.d.b.a(ctx)}. */
    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
            if (context == null) throw new IllegalArgumentException("No context supplied.");
        }

        /** Real name of the call site's {@code b(int)}: a bit set of Barcode format constants, 0 = all. */
        public Builder setBarcodeFormats(int format) {
            this.formats = format;
            return this;
        }

        /** Real name of the call site's {@code a()}. */
        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
