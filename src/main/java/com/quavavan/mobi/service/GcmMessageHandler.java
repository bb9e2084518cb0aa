/*
 * Applies GCM push messages to the local database and shows their text as notifications.
 * onHandleIntent reads "subject", "details" and "message" from each intent. parseData picks the
 * database change by comparing the subject, ignoring case, with the string fields, then parses the
 * details JSON. displayNotification posts the message, and completeWakefulIntent is called last.
 * The static push-key helpers store and read one value in the default SharedPreferences.
 */
package com.quavavan.mobi.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;

import com.quavavan.mobi.R;
import com.quavavan.mobi.SplashActivity;
import com.quavavan.mobi.common.LoginQuavaVan;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.Utility;
import com.quavavan.mobi.database.DatabaseHelper;
import com.quavavan.mobi.objects.Cabinet;
import com.quavavan.mobi.objects.Files;
import com.quavavan.mobi.objects.Tags;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As an IntentService, it handles intents one at a time on a single worker thread, so database
 * changes from successive pushes run in arrival order.
 */
public class GcmMessageHandler extends IntentService
{
    private static String TAG = "GCM";

    /**
     * Preference key shared by setSessionPushKey and getSessionPushKey.
     */
    public static final String PUSH_KEY = "push_key";

    //Bundle - 1. CABINET RENAME
    private String CABINET_RENAME = "cabinet_rename";

    //Bundle - 2. DRAWER REMOVE
    private String DRAWER_REMOVE = "drawer_remove";

    //Bundle - 3. TAG CREATE
    private String TAG_CREATE = "tag_create";

    //Bundle - 4. TAG RENAME
    private String TAG_RENAME = "tag_rename";

    //Bundle - 5. TAG REMOVE
    private String TAG_REMOVE = "tag_remove";
    private String TAG_REMOVE2 = "tag_remove2";

    //Bundle - 6. TEMP TAG CREATE
    private String TEMP_TAG_CREATE = "temptag_create";

    //Bundle - 7. TEMP TAG RENAME
    private String TEMP_TAG_RENAME = "temptag_rename";

    //Bundle - 8. TEMP TAG REMOVE
    private String TEMP_TAG_REMOVE = "temptag_remove";

    //Bundle - 9. FILE CREATE
    private String FILE_CREATE = "file_create";

    //Bundle - 10. FILE RENAME
    private String FILE_RENAME = "file_rename";

    //Bundle - 11. FILE REMOVE
    private String FILE_REMOVE = "file_remove";


    public GcmMessageHandler()
    {
        // Name given to the IntentService worker thread.
        super( "GcmMessageHandler" );
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    @Override
    protected void onHandleIntent( Intent intent )
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( this );

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType( intent );
        String extra = extras.toString();

        // "subject" selects the database change, "details" carries its JSON and "message" is the
        // text to show; each may be absent independently.
        String msgSubject = intent.getStringExtra( "subject" );
        String msg = intent.getStringExtra( "message" );
        String data = intent.getStringExtra( "details" );
        if ( Utility.isNotNull( data ) )
        {
            // The data is applied before any notification is shown.
            parseData( msgSubject, data );
        }

        if ( Utility.isNotNull( msg ) )
        {
            displayNotification( this, msg );
        }

        // Called after both parsing and notifying, so the receiver's wakeful hand-off completes
        // only once all the work for this intent is done.
        GcmBroadcastReceiver.completeWakefulIntent( intent );
    }


    /**
     * Opens a new DatabaseHelper and login per message and stamps created records with the current
     * user id. A subject matching no constant changes nothing. A null subject throws inside the
     * try and is caught below.
     */
    private void parseData( String subject, String data )
    {
        try
        {
            DatabaseHelper DB = new DatabaseHelper( this );
            LoginQuavaVan mLogin = new LoginQuavaVan( this );
            String userId = mLogin.getUserId();

            if ( subject.equalsIgnoreCase( CABINET_RENAME ) )
            {
                JSONObject detailObject = new JSONObject( data );
                // Only the parsed id and title are used for the rename.
                Cabinet cabinet = new Cabinet( detailObject );
                cabinet.setUserId( userId );
                DB.renameCabinet( cabinet.getId(), cabinet.getTitle() );
            }
            else if ( subject.equalsIgnoreCase( DRAWER_REMOVE ) )
            {
                JSONObject detailObject = new JSONObject( data );
                // optString returns "" for missing keys, so absent ids reach the database calls as
                // empty strings.
                String cabinet_id = detailObject.optString( "cabinet_id" );
                String drawer_id = detailObject.optString( "drawer_id" );
                String drawer_email = detailObject.optString( "drawer_email" );
                // The drawer is removed in every case. The whole cabinet is removed, and the
                // last-cabinet preference cleared, only when the cabinet is the last one opened
                // and the drawer's email matches the signed-in user, ignoring case.
                DB.removeDrawer( cabinet_id, drawer_id );
                String prefCabinetId = Preferences.getLastCabinetId( this );
                if ( cabinet_id.equalsIgnoreCase( prefCabinetId ) && mLogin.getUserEmail().equalsIgnoreCase( drawer_email ) )
                {
                    Preferences.setLastCabinet( this, "", "" );
                    DB.removeCabinet( cabinet_id );
                }
            }
            else if ( subject.equalsIgnoreCase( TAG_CREATE ) )
            {
                JSONObject detailObject = new JSONObject( data );
                Tags tag = new Tags();
                // getString throws on a missing key, which skips the tag through the outer catch.
                tag.setKey( detailObject.getString( "tag_id" ) );
                tag.setValue( detailObject.getString( "tag_value" ) );
                tag.setFileId( detailObject.getString( "file_id" ) );

                // The tag takes its cabinet and drawer from the file already stored locally.
                Files files = DB.getFilesById( tag.getFileId() );
                tag.setCabinetId( files.getCabinetId() );
                tag.setDrawerId( files.getDrawerId() );
                tag.setUserId( userId );

                DB.addTags( tag );
            }
            else if ( subject.equalsIgnoreCase( TAG_RENAME ) )
            {
                JSONObject detailObject = new JSONObject( data );
                String fileId = detailObject.optString( "file_id" );
                String tagKey = detailObject.optString( "tag_id" );
                // Unlike the two ids, a missing tag_value throws; all three must also pass
                // Utility.isNotNull before the rename runs.
                String tagValue = detailObject.getString( "tag_value" );
                if ( Utility.isNotNull( fileId ) && Utility.isNotNull( tagKey ) && Utility.isNotNull( tagValue ) )
                {
                    DB.renameTag( fileId, tagKey, tagValue );
                }
            }
            else if ( subject.equalsIgnoreCase( TAG_REMOVE ) )
            {
                JSONObject detailObject = new JSONObject( data );
                String fileId = detailObject.optString( "file_id" );
                String tagKey = detailObject.optString( "tag_id" );
                if ( Utility.isNotNull( fileId ) && Utility.isNotNull( tagKey ) )
                {
                    DB.removeTag( fileId, tagKey );
                }
            }
            else if ( subject.equalsIgnoreCase( TEMP_TAG_CREATE ) )
            {
                JSONObject detailObject = new JSONObject( data );
                Tags tags = new Tags();
                // Temporary tags are keyed "tmp" plus the id (tmptag_id "7" gives "tmp7") and
                // carry an empty file id, so they belong to a cabinet and drawer rather than to a
                // file.
                tags.setKey( "tmp" + detailObject.optString( "tmptag_id" ) );
                tags.setValue( detailObject.optString( "tmptag_value" ) );
                tags.setCabinetId( detailObject.optString( "cabinet_id" ) );
                tags.setDrawerId( detailObject.optString( "drawer_id" ) );
                tags.setFileId( "" );
                tags.setUserId( userId );

                DB.addTags( tags );
            }
            else if ( subject.equalsIgnoreCase( TEMP_TAG_RENAME ) )
            {
                JSONObject detailObject = new JSONObject( data );
                Tags tags = new Tags();
                tags.setKey( "tmp" + detailObject.optString( "tmptag_id" ) );
                tags.setValue( detailObject.optString( "tmptag_value" ) );
                tags.setCabinetId( detailObject.optString( "cabinet_id" ) );
                tags.setDrawerId( detailObject.optString( "drawer_id" ) );
                tags.setFileId( "" );
                tags.setUserId( userId );

                // Matches on cabinet, drawer and the "tmp"-prefixed key; of the other fields, only
                // the value is used.
                DB.renameTagByKey( tags.getCabinetId(), tags.getDrawerId(), tags.getKey(), tags.getValue() );
            }
            else if ( subject.equalsIgnoreCase( TEMP_TAG_REMOVE ) )
            {
                JSONObject detailObject = new JSONObject( data );
                Tags tags = new Tags();
                tags.setKey( "tmp" + detailObject.optString( "tmptag_id" ) );
                tags.setValue( detailObject.optString( "tmptag_value" ) );
                tags.setCabinetId( detailObject.optString( "cabinet_id" ) );
                tags.setDrawerId( detailObject.optString( "drawer_id" ) );
                tags.setFileId( "" );
                tags.setUserId( userId );

                // Removal matches on cabinet, drawer and key only.
                DB.removeTagByKey( tags.getCabinetId(), tags.getDrawerId(), tags.getKey() );
            }
            else if ( subject.equalsIgnoreCase( FILE_CREATE ) )
            {
                JSONObject detailObject = new JSONObject( data );
                // Files built from push data are flagged SYNC_WEB.
                Files file = new Files( detailObject, Files.SYNC_WEB );
                file.setUserId( userId );
                DB.addFiles( file );

                // Separate try: a missing or bad "tags" array stops further tag inserts but keeps
                // the file already added.
                try
                {
                    JSONArray tagsArray = detailObject.getJSONArray( "tags" );
                    for ( int t = 0; t < tagsArray.length(); t++ )
                    {
                        JSONObject tagsObject = tagsArray.getJSONObject( t );
                        Tags tag = new Tags( tagsObject, Tags.SYNC_WEB );
                        tag.setUserId( userId );
                        // Tags inherit the drawer and cabinet of their file.
                        tag.setDrawerId( file.getDrawerId() );
                        tag.setCabinetId( file.getCabinetId() );
                        DB.addTags( tag );
                    }
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            else if ( subject.equalsIgnoreCase( FILE_RENAME ) )
            {
                JSONObject detailObject = new JSONObject( data );
                Files file = new Files( detailObject, Files.SYNC_WEB );
                file.setUserId( userId );
                DB.renameFile( file.getId(), file.getTitle() );
            }
            else if ( subject.equalsIgnoreCase( FILE_REMOVE ) )
            {
                JSONObject detailObject = new JSONObject( data );
                Files file = new Files( detailObject, Files.SYNC_WEB );
                file.setUserId( userId );
                DB.removeFile( file.getId() );
            }
        }
        catch ( Exception e )
        {
            // Changes made before a failure stay in place; for example, a drawer already removed
            // is not restored.
            e.printStackTrace();
        }
    }


    /**
     * Tapping opens SplashActivity. Request code 0 with FLAG_UPDATE_CURRENT means every message
     * shares one PendingIntent, which is updated each time.
     */
    @SuppressWarnings( "deprecation" )
    private static void displayNotification( Context context, String msg )
    {
        Intent noteIntent = new Intent( context, SplashActivity.class );
        noteIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );
        PendingIntent pendingIntent = PendingIntent.getActivity( context, 0, noteIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        Bitmap icon = BitmapFactory.decodeResource( context.getResources(), R.drawable.ic_launcher );
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( context );
        mBuilder.setContentTitle( context.getString( R.string.app_name ) );
        mBuilder.setTicker( context.getString( R.string.app_name ) );
        mBuilder.setWhen( System.currentTimeMillis() );
        mBuilder.setContentText( msg );
        mBuilder.setSmallIcon( R.drawable.ic_notification_quavavan );
        mBuilder.setLargeIcon( icon );
        mBuilder.setContentIntent( pendingIntent );
        mBuilder.setAutoCancel( true );
        mBuilder.setPriority( NotificationCompat.PRIORITY_HIGH );
        // BigTextStyle shows the full message when the notification is expanded.
        mBuilder.setStyle( new NotificationCompat.BigTextStyle().bigText( msg ) );
        mBuilder.setColor( ContextCompat.getColor( context, R.color.themeBlue ) );

        // The millisecond clock is truncated to its low 32 bits, so each message usually gets its
        // own notification; two in the same millisecond would share an id and replace each other.
        int id = ( int ) System.currentTimeMillis();
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from( context );
        mNotificationManager.notify( id, mBuilder.build() );
    }


    /**
     * apply() writes to disk asynchronously, though the in-memory value is visible to
     * getSessionPushKey at once.
     */
    public static void setSessionPushKey( Context context, String push_key )
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
        SharedPreferences.Editor editor = pref.edit();
        editor.putString( PUSH_KEY, push_key );
        editor.apply();
    }


    public static String getSessionPushKey( Context context )
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( context );
        // Returns null until a key has been stored.
        return pref.getString( PUSH_KEY, null );
    }
}
