package com.caltetra.accesos;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Reads a QR or PDF417 code (the DNI's) from a picture taken with the camera app, and finishes
 * with the text as extra "qr"; a picture with no code finishes cancelled.
 */
public class QRActivity extends AppCompatActivity {
    static final int REQUEST_IMAGE_CAPTURE = 1;
    Uri photoURI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            File image = new File(getCacheDir(), "codigo.jpg");
            photoURI = FileProvider.getUriForFile(this, "com.caltetra.accesos.provider", image);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } catch (Exception e) {
            Log.d("controlG", "QRActivity: " + e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String text = resultCode == RESULT_OK ? decode() : null;
        if (text != null) {
            setResult(RESULT_OK, new Intent().putExtra("qr", text));
        } else {
            if (resultCode == RESULT_OK)
                Toast.makeText(this, "No se encontró un código en la imagen", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** The text of the QR or PDF417 code in the picture, or null. */
    private String decode() {
        try (InputStream in = getContentResolver().openInputStream(photoURI)) {
            Bitmap bm = BitmapFactory.decodeStream(in);
            int[] pixels = new int[bm.getWidth() * bm.getHeight()];
            bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.PDF_417));
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), pixels)));
            return new MultiFormatReader().decode(bitmap, hints).getText();
        } catch (Exception e) {
            Log.d("controlG", "QRActivity decode: " + e);
            return null;
        }
    }
}
