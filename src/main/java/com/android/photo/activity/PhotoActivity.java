/*
 * Decodes the Base64 text in the "photo" extra into bytes and shows them as a bitmap; with no
 * extra, the image view keeps what the layout gives it.
 */
package com.android.photo.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.photo.R;

/**
 * Shows the ID photo that the upload service returned: a JPEG as Base64 text under "photo".
 */
public class PhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        String photo = getIntent().getStringExtra("photo");
        if (photo != null) {
            byte[] bytes = Base64.decode(photo, Base64.DEFAULT);
            ImageView iv_photo = findViewById(R.id.iv_photo);
            // decodeByteArray returns null for bytes it can't read, which leaves the view with no
            // bitmap.
            iv_photo.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        }
    }
}
