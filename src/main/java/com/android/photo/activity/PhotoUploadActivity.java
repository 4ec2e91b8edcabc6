/*
 * Shows the image whose path arrives in the "path" extra and uploads it to the same service as
 * PhotoDetailActivity when the upload button is tapped. onCreate looks up the views and wires the
 * clicks, then showPhoto stores the path in mPath and decodes it for display. upload sends mPath
 * as a multipart form. A successful response with a readable body opens PhotoActivity with the
 * body text, while a non-success code or an empty body asks the user for a standard face photo.
 */
package com.android.photo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.photo.R;
import com.android.photo.UploadFileAPI;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PhotoUploadActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView iv_arrow;

    // 网络请求相关
    private static final String URL = "https://www.upload-service.example/";
    /**
     * Static and separate from the client of the same name in PhotoDetailActivity; built once per
     * process with 30 second connect, read and write limits.
     */
    public static OkHttpClient genericClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * Set only from the incoming "path" extra; without that extra it stays null and the upload
     * button stops at its empty check.
     */
    private String mPath;

    private ImageView iv_photo;
    private Button btn_upload;
    private ViewGroup loadingView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);

        loadingView = findViewById(R.id.view_loading);
        iv_photo = findViewById(R.id.iv_photo);
        btn_upload = findViewById(R.id.btn_upload);
        iv_arrow = findViewById(R.id.iv_arrow);

        btn_upload.setOnClickListener(this);
        iv_arrow.setOnClickListener(this);
        iv_arrow.setVisibility(View.VISIBLE);

        initData();
    }

    private void initData() {
        // 加载本地存储的图片
        showPhoto(getIntent().getStringExtra("path"));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_upload:
                //进行上传操作
                if (TextUtils.isEmpty(mPath)) {
                    Toast.makeText(getApplicationContext(), "请选择照片", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Blocks repeat taps while the request runs; both callbacks hide the loading view
                // and re-enable the button.
                loadingView.setVisibility(View.VISIBLE);
                btn_upload.setEnabled(false);
                upload(mPath);
                break;
            case R.id.iv_arrow:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 设置文件的地址及显示
     */
    private void showPhoto(String path) {
        mPath = path;
        // Called from onCreate on the main thread, where runOnUiThread runs the decode at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeFile(mPath);
                iv_photo.setImageBitmap(bitmap);
            }
        });
    }


    /**
     * 进行上传照片
     */
    private void upload(String path) {
        UploadFileAPI uploadFileAPIService = new Retrofit.Builder()
                .baseUrl(URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(genericClient)
                .build()
                .create(UploadFileAPI.class);

        File file = new File(path);
        // The same form as PhotoDetailActivity.upload: a "filename" text part and the file under
        // "file", both named after the file's last path segment.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                //添加图片参数
                .addFormDataPart("filename", file.getName())
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        Call<ResponseBody> call = uploadFileAPIService.uploadImage(requestBody);
        call.enqueue(new Callback<ResponseBody>() {
            // Runs on the main thread, so the loading view and the button can be restored directly
            // before the result is checked.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loadingView.setVisibility(View.GONE);
                btn_upload.setEnabled(true);
                if (response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_SHORT).show();
                    Log.d("Photo", "onResponse：" + response.code());
                    ResponseBody result = response.body();
                    if (result != null) {
                        String photo;
                        try {
                            // Decodes with the platform default charset. If reading fails, the user
                            // is told and PhotoActivity does not open.
                            photo = new String(result.bytes());
                            Log.d("Photo", " result = " + photo);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "服务器内部错误", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The body text goes to PhotoActivity under "photo", the same key
                        // PhotoDetailActivity uses.
                        Intent intent = new Intent(PhotoUploadActivity.this, PhotoActivity.class);
                        intent.putExtra("photo", photo);
                        startActivity(intent);
                    } else {
                        // Here a missing body, like a non-success code below, is reported as no
                        // face found and asks for a standard face photo, while onFailure keeps the
                        // server-error message.
                        Toast.makeText(getApplicationContext(), "未检测到人脸，请上传标准人脸图片", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.d("Photo", "onResponse：" + response.code());
                    Toast.makeText(getApplicationContext(), "未检测到人脸，请上传标准人脸图片", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingView.setVisibility(View.GONE);
                btn_upload.setEnabled(true);
                Toast.makeText(getApplicationContext(), "服务器内部错误", Toast.LENGTH_SHORT).show();
                Log.d("Photo", "onFailure");
            }
        });
    }
}
