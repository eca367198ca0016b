/*
 * Lets a subclass take a photo. startCameraIntent creates an empty .jpg, exposes it through
 * FileProvider and starts the camera for it. onActivityResult then decodes that file at reduced
 * size and passes it to onPhotoUriFound, which subclasses override. mPhotoFile, mPhotoUri and
 * mMaxPixel carry the state from the first call to the second.
 */
package com.example.doanotify;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Asks the camera app for a photo into a new .jpg file, handed over as a content URI, and hands
 * the photo to onPhotoUriFound once the camera app answers RESULT_OK.
 */
public class CMCameraIntentHelperActivity extends AppCompatActivity {
    private static final int REQUEST_TAKE_PHOTO = 1;
    private File mPhotoFile;
    private Uri mPhotoUri;
    private double mMaxPixel;

    protected void startCameraIntent(double maxPixel) {
        mMaxPixel = maxPixel;
        try {
            mPhotoFile = File.createTempFile("photo", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            Log.e("CMCamera", e.toString());
            // On failure no camera is started, and mPhotoFile keeps its earlier value.
            return;
        }
        // getUriForFile needs a FileProvider registered under this authority whose paths cover the
        // pictures folder.
        mPhotoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mPhotoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TAKE_PHOTO || resultCode != RESULT_OK || mPhotoFile == null) {
            return;
        }
        String path = mPhotoFile.getAbsolutePath();
        // decode at the smallest power-of-two reduction whose longest side is at most mMaxPixel
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This bounds-only pass fills outWidth and outHeight without allocating pixels. An
        // unreadable file leaves both at -1, so the loop below does not run, the decode gives null
        // and no callback follows.
        BitmapFactory.decodeFile(path, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // With a longest side of 4000 and mMaxPixel 1024, the quotients 4000 and 2000 exceed it
        // and 1000 does not, so inSampleSize ends at 4.
        while (longest / options.inSampleSize > mMaxPixel) {
            options.inSampleSize *= 2;
        }
        Bitmap photo = BitmapFactory.decodeFile(path, options);
        if (photo != null) {
            onPhotoUriFound(mPhotoUri, photo, path);
        }
    }

    protected void onPhotoUriFound(Uri photoUri, Bitmap photo, String path) {
        Log.i("CMCamera", "photo " + photoUri + " at " + path);
    }
}
