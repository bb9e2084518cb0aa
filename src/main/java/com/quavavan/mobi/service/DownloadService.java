/*
 * Downloads each file the local database lists for download into a hidden ".imgdoc" folder under
 * the app's memory path, running as a foreground service with a progress notification.
 * onStartCommand posts the notification and, when online, connects a GoogleApiClient; onConnected
 * then marks files already on disk as complete and hands the rest to DownloadFileList. That task
 * walks the list on a worker thread, fetching an access token per file, downloading through
 * BitmapUtility, recording each outcome in DatabaseHelper and publishing progress. The offline,
 * failed-connection, nothing-to-download and finished paths end in completeService.
 */
package com.quavavan.mobi.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.quavavan.mobi.CabinetActivity;
import com.quavavan.mobi.R;
import com.quavavan.mobi.common.BitmapUtility;
import com.quavavan.mobi.common.FilesUtils;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Files;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The service is its own connection listener: the client is built with these callbacks, so
 * onConnected or onConnectionFailed decides what happens after connect().
 */
public class DownloadService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Created on the first start only and reused by later starts of the same instance.
     * getAccessToken reads the account name from it, so it must be connected before the download
     * task runs.
     */
    private GoogleApiClient mGoogleApiClient;
    private static final String TAG = "DownloadService";
    /**
     * Assigned in onStartCommand before connect() is called, which is what makes it available to
     * onConnected and to the worker thread.
     */
    private DatabaseHelper DB;
    private Context context;
    /**
     * Kept as a field so onProgressUpdate can change only the text and progress while keeping the
     * title, icons and tap intent set here.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Shared by startForeground and the progress notify calls, so every update replaces the one
     * foreground notification instead of posting a new one.
     */
    private static final int Notification_Id = 830;

    @Override
    public IBinder onBind( Intent intent )
    {
        // Start-only service; returning null means clients cannot bind to it.
        return null;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        context = getApplicationContext();

        //Intent for pending intent for notification
        Intent notificationIntent = new Intent( this, CabinetActivity.class );
        // Tapping the notification opens CabinetActivity in a new task with any existing
        // activities of that task cleared.
        notificationIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
        PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, notificationIntent, 0 );
        // The system download icon doubles as the large icon.
        Bitmap icon = BitmapFactory.decodeResource( this.getResources(), android.R.drawable.stat_sys_download );

        //Show the notification immediately
        mBuilder = new NotificationCompat.Builder( this );
        mBuilder.setContentTitle( "QuavaVan" );
        mBuilder.setTicker( "QuavaVan" );
        mBuilder.setContentText( "Downloading your QuavaVan Documents.." );
        mBuilder.setSmallIcon( android.R.drawable.stat_sys_download );
        mBuilder.setLargeIcon( icon );
        mBuilder.setContentIntent( pendingIntent );
        mBuilder.setOngoing( true );
        mBuilder.setColor( ContextCompat.getColor( context, R.color.themeBlue ) );
        // Foreground is entered before any network work, so the notification is visible at once
        // and stays up for the whole download.
        startForeground( Notification_Id, mBuilder.build() );

        try
        {
            context = getApplicationContext();
            DB = new DatabaseHelper( context );
            // Offline: no client is built or connected and the service stops straight away.
            if ( Utility.isOnline( context ) )
            {
                if ( mGoogleApiClient == null )
                {
                    mGoogleApiClient = new GoogleApiClient.Builder( this )
                            .addApi( Plus.API )
                            .addApi( Drive.API )
                            .addScope( Plus.SCOPE_PLUS_PROFILE )
                            .addScope( Plus.SCOPE_PLUS_LOGIN )
                            .addScope( Drive.SCOPE_FILE )
                            .addScope( Drive.SCOPE_APPFOLDER )
                            .addConnectionCallbacks( this )
                            .addOnConnectionFailedListener( this )
                            .build();
                }
                // connect() is asynchronous; processing continues in onConnected or
                // onConnectionFailed.
                mGoogleApiClient.connect();
            }
            else
            {
                completeService();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            // Any setup failure stops the service so the ongoing notification is not left behind.
            completeService();
        }
        // START_STICKY lets the system recreate the service after killing it; onStartCommand then
        // runs again and reconnects.
        return START_STICKY;
    }


    @Override
    public void onConnectionFailed( ConnectionResult result )
    {
        Log.i( TAG, "GoogleApiClient connection failed: " + result.toString() );
        if ( !result.hasResolution() )
        {

        }
        // A failed connection ends the service whether or not the result has a resolution.
        completeService();
    }


    @Override
    public void onConnected( Bundle connectionHint )
    {
        try
        {
            List<Files> fileList = new ArrayList<Files>();
            // Files recorded as pending download; those already on disk are filtered out below.
            List<Files> files = DB.getDownloadFilesList();
            if ( files.size() <= 0 )
            {
                completeService();
            }
            for ( Files file : files )
            {
                String IMG_DIR = FilesUtils.getMemoryPath( getApplicationContext() ) + File.separator +
                        ".imgdoc" + File.separator;
                // Files found on disk are marked DOWNLOAD_COMPLETE here without downloading, so
                // only missing files reach the task.
                boolean exist = FilesUtils.isDownloaded( IMG_DIR, file.getId() );
                if ( exist == false )
                {
                    fileList.add( file );
                }
                else
                {
                    DB.updateFileDownloadStatus( file.getId(), Files.DOWNLOAD_COMPLETE );
                }
            }
            // Connectivity is checked again because the connection may have taken some time.
            if ( fileList.size() > 0 && Utility.isOnline( getApplicationContext() ) )
            {
                // The task's onPostExecute calls completeService once every file has been handled.
                new DownloadFileList( fileList ).execute();
            }
            else
            {
                completeService();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }


    @Override
    public void onConnectionSuspended( int cause )
    {
        // Only logged; the service keeps running.
        Log.i( TAG, "GoogleApiClient connection suspended" );
    }


    /**
     * Runs the loop on an extra thread that doInBackground starts and joins. Progress is published
     * as the index of the current file, which onProgressUpdate maps back into fileList.
     */
    private class DownloadFileList extends AsyncTask<Void, Integer, Void>
    {
        private List<Files> fileList;
        /**
         * Same folder as in onConnected; it ends with a separator so an id plus extension can be
         * appended.
         */
        private String IMG_DIR = FilesUtils.getMemoryPath( DownloadService.this.getApplicationContext() ) + File.separator +
                ".imgdoc" + File.separator;
        /**
         * Written by the worker thread before the first publishProgress and read on the main
         * thread as the bar maximum.
         */
        private int totalCount = 0;


        protected DownloadFileList( List<Files> fileList )
        {
            this.fileList = fileList;
        }


        @Override
        protected void onPostExecute( Void aVoid )
        {
            super.onPostExecute( aVoid );
            completeService();
        }


        @Override
        protected Void doInBackground( Void... params )
        {
            try
            {
                // Because of the join below, doInBackground returns only after the loop ends, so
                // onPostExecute waits for every file.
                Thread th = new Thread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            totalCount = fileList.size();
                            int pos = 0;
                            for ( Files file : DownloadFileList.this.fileList )
                            {
                                // Published before the file is handled, so the notification names
                                // the file in progress; with 3 files, pos 0, 1, 2 show "1 of 3",
                                // "2 of 3", "3 of 3".
                                publishProgress( pos );
                                boolean exist = FilesUtils.isDownloaded( IMG_DIR, file.getId() );
                                if ( exist == false )
                                {
                                    // If connectivity drops mid-loop, the file is skipped with its
                                    // status unchanged and the loop moves on.
                                    if ( Utility.isOnline( getApplicationContext() ) )
                                    {
                                        try
                                        {
                                            // A new token is fetched for each file; a null result
                                            // is passed on as is.
                                            String ACCESS_TOKEN = getAccessToken();
                                            File saveFilePath;
                                            // Only a PDF MIME type gets ".pdf"; any other or
                                            // missing type is saved as ".png".
                                            if (Utility.isNotNull(file.getMimeType()) && file.getMimeType().equalsIgnoreCase("application/pdf")) {
                                                saveFilePath = new File( IMG_DIR + file.getId() + ".pdf" );
                                            }else{
                                                saveFilePath = new File( IMG_DIR + file.getId() + ".png" );
                                            }

                                            boolean isDownloadSuccess = BitmapUtility.getBitmapFromURL( saveFilePath,
                                                    file.getId(), ACCESS_TOKEN );
                                            // Success needs both the returned flag and the file
                                            // actually present at the target path.
                                            if ( isDownloadSuccess && saveFilePath.exists())
                                            {
                                                DB.updateFileDownloadStatus( file.getId(), Files.DOWNLOAD_COMPLETE );
                                            }
                                            else
                                            {
                                                Log.e( TAG, "Bitmap Download Fail " + file.getId() );
                                                // A failed download is recorded as
                                                // DOWNLOAD_NOT_FOUND.
                                                DB.updateFileDownloadStatus( file.getId(), Files.DOWNLOAD_NOT_FOUND );
                                            }
                                        }
                                        catch ( FilesUtils.FileNotFoundException e )
                                        {
                                            Log.e( TAG, "FileNotFoundException" );
                                            DB.updateFileDownloadStatus( file.getId(), Files.DOWNLOAD_NOT_FOUND );
                                        }
                                        catch ( Exception e )
                                        {
                                            // Any other error, including the RuntimeException
                                            // getAccessToken can throw, leaves the status
                                            // unchanged and continues with the next file.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                else
                                {
                                    DB.updateFileDownloadStatus( file.getId(), Files.DOWNLOAD_COMPLETE );
                                }
                                // Incremented for every file, skipped ones included, so pos always
                                // matches the file's index in fileList.
                                pos++;
                            }
                        }
                        catch ( Exception e )
                        {
                            e.printStackTrace();
                        }
                    }

                } );
                th.start();
                th.join();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onProgressUpdate( Integer... progress )
        {
            //publishing progress on the notification
            mBuilder.setContentText( "Downloading \"" + fileList.get( progress[ 0 ] ).getTitle() + "\"" );
            // Evaluation runs left to right, so the int sum is formed before concatenation: index
            // 1 gives 2, then "2 of 3".
            mBuilder.setContentInfo( progress[ 0 ] + 1 + " of " + totalCount );
            // Determinate bar whose maximum is totalCount and whose current value is the one-based
            // position.
            mBuilder.setProgress( totalCount, progress[ 0 ] + 1, false );
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from( getApplicationContext() );
            // Reusing Notification_Id replaces the foreground notification in place.
            mNotificationManager.notify( Notification_Id, mBuilder.build() );
            super.onProgressUpdate( progress );
        }


        /**
         * Needs a connected client for the account name. The credential's token is replaced by the
         * GoogleAuthUtil token for the same scopes. If a step throws, the value from the earlier
         * step is kept, except after UserRecoverableAuthException, which forces null. Exceptions
         * not listed are rethrown as RuntimeException.
         */
        public String getAccessToken()
        {
            String accessToken = null;
            try
            {
                String accountName = Plus.AccountApi.getAccountName( mGoogleApiClient );

                // GoogleAuthUtil expects "oauth2:" followed by space-separated scope URLs.
                String SCOPES = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/drive" +
                        " https://www.googleapis.com/auth/drive.file https://mail.google.com" +
                        " https://www.googleapis.com/auth/gmail.readonly https://www.googleapis.com/auth/gmail.modify";

                final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        context,
                        Arrays.asList( new String[]
                                {
                                        "https://www.googleapis.com/auth/plus.login" ,
                                        "https://www.googleapis.com/auth/drive" ,
                                        "https://www.googleapis.com/auth/drive.file" ,
                                        "https://mail.google.com" ,
                                        "https://www.googleapis.com/auth/gmail.readonly" ,
                                        "https://www.googleapis.com/auth/gmail.modify"
                                } ) );
                credential.setSelectedAccountName( accountName );
                accessToken = credential.getToken();

                new com.google.api.services.drive.Drive.Builder( AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(), credential )
                        .setApplicationName( "com.quavavan/1.0" )
                        .build();

                accessToken = GoogleAuthUtil.getToken( context, accountName, SCOPES );
            }
            catch ( UserRecoverableAuthIOException e )
            {
                e.printStackTrace();
            }
            catch ( final IOException transientEx )
            {
                transientEx.printStackTrace();
            }
            catch ( UserRecoverableAuthException e )
            {
                e.printStackTrace();
                // A token obtained earlier from the credential is discarded here, so the caller
                // gets null.
                accessToken = null;
            }
            catch ( GoogleAuthException authEx )
            {
                authEx.printStackTrace();
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                throw new RuntimeException( e );
            }

            return accessToken;
        }


        public String getCreateTimestamp()
        {
            // Integer division truncates to whole seconds: 1234567 ms gives "1234".
            Long tsLong = System.currentTimeMillis() / 1000;
            return ( tsLong.toString() );
        }
    }


    /**
     * Removes the ongoing notification, disconnects the client, then ends the service. The next
     * start connects again.
     */
    public void completeService()
    {
        stopForeground( true );
        // The client is null when the service stopped before it was built, for example when
        // offline on the first start.
        if ( mGoogleApiClient != null )
        {
            mGoogleApiClient.disconnect();
        }
        stopSelf();
    }
}
