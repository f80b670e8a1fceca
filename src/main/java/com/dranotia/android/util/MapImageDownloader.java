/*
 * Downloads an image from a URL on a background thread and saves it as a PNG in the app's private
 * internal storage under a map name, from where loadBitmap can read it back. executeTask hands the
 * stored URL to AsyncTask.execute, doInBackground fetches and decodes it, and onPostExecute, on
 * the main thread, writes the bitmap only when decoding gave a result. Failures are logged and
 * become a null bitmap, so nothing is saved.
 */
package com.dranotia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class MapImageDownloader extends AsyncTask<String, Void, Bitmap> {
    public static final String TAG = "MapImageDownloader";
    private Context mContext;
    private String mUrl, mMapName;

    public MapImageDownloader(Context context, String url, String mapName) {
        mContext = context;
        mUrl = url;
        mMapName = mapName;
    }

    /**
     * Only the first argument is used; executeTask always passes mUrl.
     */
    @Override
    protected Bitmap doInBackground(String... url) {
        return DownloadImageBitmap(url[0]);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // A null result means the download or decode failed, and any file saved earlier under the
        // same name is left as it was.
        if (result != null) {
            saveFile(mContext, result, mMapName);
        }
    }

    private Bitmap DownloadImageBitmap(String imageURL) {
        Bitmap bitmapImage = null;
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageURL);
            // The connection is wrapped by Firebase Performance Monitoring so the request is
            // recorded; the cast assumes an HTTP or HTTPS URL.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.connect();
            inputStream = new BufferedInputStream(connection.getInputStream());
            // decodeStream returns null when the bytes are not a decodable image, which the caller
            // treats like a failure.
            bitmapImage = BitmapFactory.decodeStream(inputStream);
            return bitmapImage;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e(TAG, "MalformedURLException while downloading image");
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "IOException while downloading image");
            return null;
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
            if (inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "IOException while downloading image");
                }
            }
        }
    }

    public static Bitmap loadBitmap(Context context, String picName){
        Bitmap bitmap = null;
        FileInputStream fis = null;
        try {
            // Reads from the same app-private file directory that saveFile writes to, so picName
            // must match the map name used there; a missing or undecodable file gives null.
            fis = context.openFileInput(picName);
            bitmap = BitmapFactory.decodeStream(fis);

        } catch (FileNotFoundException e) {
            Log.e(TAG, picName + " file not found");
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while loading file");
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    public void saveFile(Context context, Bitmap bitmap, String picName){
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier file with this name.
            fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found");
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while saving file");
                    e.printStackTrace();
                }
            }
        }
    }

    public void executeTask() {
        this.execute(mUrl);
    }
}
