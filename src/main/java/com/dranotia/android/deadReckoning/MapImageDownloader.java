package com.dranotia.android.deadReckoning;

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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a map image off the main thread and stores it as a private PNG under the map name, for
 * later reading with loadBitmap.
 */
public class MapImageDownloader extends AsyncTask<String, Void, Bitmap>{
    // Variable TAG used in logs
    public static final String TAG = "MapImageDownloader";

    // Declared Context
    private Context mContext;

    // Declared url string
    private String mUrl;

    // Declared map name string
    private String mMapName;

    /**
     * MapImageDownloader constructor to initialise the member variables
     * @param context
     * @param url
     * @param mapName
     */
    public MapImageDownloader(Context context, String url, String mapName){
        mContext = context;
        mUrl = url;
        mMapName = mapName;
    }

    /**
     * doInBackground method is the method that runs in a background thread.
     * @param string
     * @return
     */
    @Override
    protected Bitmap doInBackground(String... string){
        // Only the first argument is used; executeTask passes the constructor's url here.
        Bitmap bitmap = DownloadImageBitmap(string[0]);
        return bitmap;
    }

    /**
     * onPostExecute method is called after doInBackground and runs on the main thread after the bitmap returned from doInBackground is send here.
     * @param bitmapResult
     */
    @Override
    protected void onPostExecute(Bitmap bitmapResult){

        // A null bitmap from a failed download or decode saves nothing, so any file already stored
        // under this name is kept.
        if(bitmapResult != null)
            saveFile(mContext, bitmapResult, mMapName);

    }

    /**
     * Method to download the image from the given url
     * @param imageURL
     * @return
     */
    private Bitmap DownloadImageBitmap(String imageURL){

        // Stays null on any failure; decodeStream also returns null when the response is not a
        // decodable image.
        Bitmap bitmap = null;
        HttpURLConnection httpURLConnection = null;
        BufferedInputStream bufferedInputStream = null; //This is what will read in the data from the web
        try {
            URL url = new URL(imageURL); //This is the url that tells where to get the image to download
            httpURLConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            httpURLConnection.connect(); //Now that everything is set up, actually make the connection

            bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream()); //Start reading in the data

            bitmap = BitmapFactory.decodeStream(bufferedInputStream); //Use a BitmapFactory to decode the Bitmap from the InputStream

        } catch (MalformedURLException e) { //This happens if the url is malformed
            e.printStackTrace();
            Log.e(TAG, "MalformedURLException while downloading image");
        }catch (IOException e){ //This could happen if there's an error reading in
            e.printStackTrace();
            Log.e(TAG, "IOException while downloading image");
        }finally { //Make sure to ALWAYS disconnect - this kills the open connection and frees up the resource

            if(httpURLConnection != null){
                httpURLConnection.disconnect();
            }

            if(bufferedInputStream != null){
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "IOException while downloading image");
                }
            }
        }

        return bitmap;
    }

    /**
     * Method to load the stored image as a bitmap object
     * @param context
     * @param mapName
     * @return
     */
    public static Bitmap loadBitmap(Context context, String mapName){
        Bitmap bitmap = null;
        FileInputStream fiStream = null;

        try {
            // mapName must match the name passed to saveFile; a missing or undecodable file
            // returns null.
            fiStream = context.openFileInput(mapName);
            bitmap = BitmapFactory.decodeStream(fiStream);
        } catch (FileNotFoundException e) {
            Log.e(TAG, mapName+" file not found");
            e.printStackTrace();
        }finally {
            if (fiStream != null){
                try {
                    fiStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while loading file");
                    e.printStackTrace();
                }
            }
        }

        return bitmap;

    }

    /**
     * Method to store the map as a PNG image
     * @param context
     * @param bmp
     * @param name
     */
    public void saveFile(Context context, Bitmap bmp, String name){
        FileOutputStream foStream = null;
        try{
            // MODE_PRIVATE replaces any existing file of the same name.
            foStream = context.openFileOutput(name, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, foStream);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found");
            e.printStackTrace();
        } finally {
            if (foStream != null) {
                try {
                    foStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while saving file");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Public method to execute the download of map.
     * Execute of asynctask which will result in a call to onPostExecute once doInBackground is done
     */
    public void executeTask(){
        // An AsyncTask can be executed only once, so calling executeTask a second time on the same
        // object throws IllegalStateException.
        execute(mUrl);
    }
}
