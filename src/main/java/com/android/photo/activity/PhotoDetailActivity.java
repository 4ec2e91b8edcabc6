/*
 * Shows the photo spec passed in by the launching intent, lets the user take a photo with the
 * camera or pick one from the gallery, and uploads the chosen image. Camera and picker results
 * come back through onActivityResult, which works out a file path and hands it to goPhotoUpload.
 * That method stores the path in mPath through showPhoto and opens PhotoUploadActivity with it.
 * The upload button here also posts mPath as a multipart form to the upload service and, when the
 * response body can be read, opens PhotoActivity with the body text. captureFile is the one piece
 * of state kept across recreation, through onSaveInstanceState.
 */
package com.android.photo.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.photo.R;
import com.android.photo.UploadFileAPI;
import com.android.photo.entity.PhotoVo;
import com.android.photo.util.PermissionUtils;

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

public class PhotoDetailActivity extends AppCompatActivity implements View.OnClickListener {

    ImageView iv_arrow;
    private TextView tv_size;
    private TextView tv_xs_size;
    private TextView tv_photo_type;
    private Activity activity;

    // 网络请求相关
    private static final String URL = "https://www.upload-service.example/";
    /**
     * Static, so it is built once per process and shared; each upload() builds a new Retrofit on
     * top of it, so the 30 second connect, read and write limits apply to every request.
     */
    public static OkHttpClient genericClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * Target of the camera's output; set in capture() before the camera opens and read back in
     * onActivityResult.
     */
    private File captureFile;
    /**
     * The imgapp/image directory on external storage, set in initData and used by capture() as the
     * parent of each new photo file.
     */
    private File file;
    /**
     * Path of the last photo shown; null until a photo is taken or picked.
     */
    private String mPath;

    private ImageView iv_photo;
    private Button btn_upload;
    private ViewGroup loadingView;
    private PhotoVo photoVo;
    // 常量请求code
    private static final int PHOTO_GRAPH = 6;
    private static final int PHOTO_PICTURE = 7;

    private static final String IMAGE_UNSPECIFIED = "image/*";
    Button btnCapture;
    Button btnPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        activity = this;
        // Restores the camera target so that a result delivered after recreation still has a file
        // to register.
        if (savedInstanceState != null) {
            captureFile = (File) savedInstanceState.getSerializable("captureFile");
        }
        // initView must run first, because initAction and initData use the views it looks up.
        initView();
        initAction();
        initData();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("captureFile", captureFile);
    }

    private void initView() {
        tv_size = findViewById(R.id.tv_size);
        tv_xs_size = findViewById(R.id.tv_xs_size);
        tv_photo_type = findViewById(R.id.tv_photo_type);
        iv_arrow = findViewById(R.id.iv_arrow);
        loadingView = findViewById(R.id.view_loading);
        iv_photo = findViewById(R.id.iv_photo);
        btnCapture = findViewById(R.id.btn_capture);
        btnPicture = findViewById(R.id.btn_picture);
        btn_upload = findViewById(R.id.btn_upload);

        btnCapture.setOnClickListener(this);
        btnPicture.setOnClickListener(this);
        btn_upload.setOnClickListener(this);
    }

    private void initAction() {
        iv_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initData() {
        // The launching intent must carry a PhotoVo under "photo"; with no extras or no such value
        // the lines below throw.
        photoVo = (PhotoVo) getIntent().getExtras().getSerializable("photo");
        tv_size.setText(photoVo.getSIZE() + "mm");
        tv_xs_size.setText("260*378px");
        tv_photo_type.setText(photoVo.getDES());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //7.0以上平台开启
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

        //文件夹获取
        file = new File(Environment.getExternalStorageDirectory() + "/imgapp/image");
        // Creates the folder and any missing parents on first run; later runs find it and skip
        // this.
        if (!file.exists() && !file.isDirectory()) {
            file.mkdirs();
        }
        // Passes request code 1; any code other than 0 gets the storage-permission message in
        // onRequestPermissionsResult.
        PermissionUtils.isGrantExternalRW(this, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than OK, such as backing out of the camera or the picker, closes this
        // screen.
        if (resultCode == RESULT_OK) {
            // captureFile is set in capture(), and kept in the saved state in case the process is
            // recreated while the camera is open.
            if (requestCode == PHOTO_GRAPH) {
                //设置文件保存路径
                ContentValues captureValues = new ContentValues(2);
                captureValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                captureValues.put(MediaStore.Images.Media.DATA, captureFile.toString());
                Uri captureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, captureValues);
                if (captureUri != null) {
                    //发送广播获取安卓多媒体信息
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(captureFile)));
                    sendBroadcast(new Intent("Intent.ACTION_GET_IMAGE"));
                    goPhotoUpload(captureFile.toString());
                }
            }
            if (requestCode == PHOTO_PICTURE) {
                // The URI scheme decides how a path is found: null-scheme and file URIs carry the
                // path directly, while content URIs need a query for the DATA column. A URI with
                // any other scheme is ignored.
                final Uri uri = data.getData();
                //内容提供者模式的uri处理
                String scheme = uri.getScheme();
                if (scheme == null) {
                    //content、file、null
                    goPhotoUpload(uri.getPath());
                } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                    //判断file协议
                    goPhotoUpload(uri.getPath());
                } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                    //判断content协议[Android设备文件管理器]
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                            try {
                                // A cursor with no rows means nothing is shown and no screen
                                // opens.
                                if (cursor.moveToFirst()) {
                                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                    String imagePath = cursor.getString(columnIndex);
                                    goPhotoUpload(imagePath);
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                    }).start();
                }
            }
        } else {
            finish();
        }
    }

    /**
     * Records and shows the path, then opens PhotoUploadActivity with it under "path"; this screen
     * stays on the back stack beneath it.
     */
    private void goPhotoUpload(String path) {
        showPhoto(path);
        Intent intent = new Intent();
        intent.putExtra("path", path);
        intent.setClass(activity, PhotoUploadActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_capture:
                // Anything thrown while checking the permission or starting the camera, such as no
                // app handling the capture intent, ends in the camera-permission toast.
                try {
                    //检查拍照权限
                    int permission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
                    // Request code 0 shares onRequestPermissionsResult with the storage request,
                    // and a grant does not open the camera, so the button has to be tapped again.
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(PhotoDetailActivity.this,
                                new String[]{Manifest.permission.CAMERA}, 0);
                    } else {
                        capture();
                    }
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "请开启相机权限", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_picture:
                //添加相册权限管理
                try {
                    // Opens the gallery picker for any image type, and the result returns under
                    // PHOTO_PICTURE; a failure to start it shows the album-permission toast.
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
                    startActivityForResult(intent, PHOTO_PICTURE);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "请开启相册权限", Toast.LENGTH_SHORT).show();
                }
                break;
            // mPath is set by showPhoto once a photo is taken or picked; until then this branch
            // stops at the empty check below.
            case R.id.btn_upload:
                //进行上传操作
                if (TextUtils.isEmpty(mPath)) {
                    Toast.makeText(getApplicationContext(), "请选择照片", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Shows the loading view and disables the button so a second tap cannot start
                // another upload; each callback restores both.
                loadingView.setVisibility(View.VISIBLE);
                btn_upload.setEnabled(false);
                upload(mPath);
                break;
            default:
                break;
        }
    }

    private void capture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        //设置拍照媒体文件的保存路径
        captureFile = new File(file, System.currentTimeMillis() + "_picture.jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
        startActivityForResult(intent, PHOTO_GRAPH);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Assumes at least one result; an interrupted request can deliver an empty array and this
        // throws. A denial names the camera for request code 0 and storage otherwise.
        final String tip = requestCode == 0 ? "请开启相机权限" : "请开启存储读写权限";
        // A grant only shows a confirmation, and only when external storage is mounted; nothing
        // else is resumed.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(this, "获得授权", Toast.LENGTH_LONG).show();
            }
        } else {
            //用户拒绝授权
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, tip, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 设置文件的地址及显示
     */
    private void showPhoto(String path) {
        // mPath is set on the calling thread before the decode is posted, so the upload check in
        // onClick sees it at once; the decode reads mPath rather than path, so it shows whatever
        // path is current when it runs.
        mPath = path;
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
        // Builds the service anew for each upload over the shared client, with URL as the base
        // address.
        UploadFileAPI uploadFileAPIService = new Retrofit.Builder()
                .baseUrl(URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(genericClient)
                .build()
                .create(UploadFileAPI.class);

        File file = new File(path);
        // A multipart form with two parts: a text field "filename" and the file itself under
        // "file", both named after the last path segment, e.g. /imgapp/image/123_picture.jpg gives
        // 123_picture.jpg.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                //添加图片参数
                .addFormDataPart("filename", file.getName())
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        Call<ResponseBody> call = uploadFileAPIService.uploadImage(requestBody);
        // enqueue runs the request asynchronously, and Retrofit on Android delivers both callbacks
        // on the main thread, so views and toasts can be touched directly here.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The loading view and the button are restored first, so every outcome below
                // leaves the screen usable again.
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
                        // The whole response body is passed on as a string under "photo" for
                        // PhotoActivity to read.
                        Intent intent = new Intent(activity, PhotoActivity.class);
                        intent.putExtra("photo", photo);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), "服务器内部错误", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.d("Photo", "onResponse：" + response.code());
                    Toast.makeText(getApplicationContext(), "服务器内部错误", Toast.LENGTH_SHORT).show();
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
