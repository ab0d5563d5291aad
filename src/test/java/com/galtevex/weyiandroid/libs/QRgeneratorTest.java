package com.galtevex.weyiandroid.libs;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QRgeneratorTest {

    private static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    private static Bitmap encode(String text) throws Exception {
        return new QRgenerator(text, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 700).encodeAsBitmap();
    }

    @Test
    public void bitmapDecodesBackToItsText() throws Exception {
        String text = "https://referral.example/provider?code=AB12CD";
        Bitmap bitmap = encode(text);
        assertEquals(700, bitmap.getWidth());
        assertEquals(text, decode(bitmap));
    }

    @Test
    public void textBeyondLatin1DecodesBackAsUtf8() throws Exception {
        String text = "翻譯 referral 42";
        assertEquals(text, decode(encode(text)));
    }
}
