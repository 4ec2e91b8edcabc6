/*
 * Builds the launcher list from two parallel string arrays, names and sizes. A tap sends the
 * chosen pair to PhotoDetailActivity as a PhotoVo extra named "photo". The row position indexes
 * both arrays, so the list order and the array order must match.
 */
package com.android.photo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.photo.R;
import com.android.photo.entity.PhotoVo;

/**
 * The launcher: lists the ID-photo specs; tapping one opens PhotoDetailActivity with it.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final String[] names = getResources().getStringArray(R.array.photo_names);
        final String[] sizes = getResources().getStringArray(R.array.photo_sizes);
        // Each row joins a name and its size with two spaces and adds a mm suffix: "一寸" with
        // "25*35" gives "一寸  25*35mm". sizes needs at least as many entries as names.
        String[] items = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            items[i] = names[i] + "  " + sizes[i] + "mm";
        }
        ListView lv_photo = findViewById(R.id.lv_photo);
        lv_photo.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        lv_photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, PhotoDetailActivity.class);
                intent.putExtra("photo", new PhotoVo(names[position], sizes[position]));
                startActivity(intent);
            }
        });
    }
}
