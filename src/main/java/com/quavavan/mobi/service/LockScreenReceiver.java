/*
 * Opens PasswordActivity when the device becomes usable again and a password is set. The static
 * wasScreenOn flag records whether the lock screen has already been shown. Screen-off and
 * user-switch broadcasts clear it. Screen-on, user-present and package-restarted broadcasts launch
 * the activity only while the flag is clear, and a successful launch sets it.
 */
package com.quavavan.mobi.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quavavan.mobi.PasswordActivity;
import com.quavavan.mobi.common.Preferences;
import com.quavavan.mobi.common.Utility;

public class LockScreenReceiver extends BroadcastReceiver {

    String TAG = "lockScreenReceiver";
    /**
     * Static so the flag survives across receiver instances for the life of the process; a new
     * process starts with it false.
     */
    private static boolean wasScreenOn = false;


    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if ( intent.getAction().equals( Intent.ACTION_SCREEN_OFF ) )
        {
            wasScreenOn = false;
            Log.e( TAG, "ACTION_SCREEN_OFF" + "    wasScreenOn=> " + wasScreenOn );
        }
        else if ( intent.getAction().equals( Intent.ACTION_USER_PRESENT ) )
        {
            // The first of screen-on, user-present or package-restarted after a clear launches the
            // lock screen; for example, SCREEN_ON launches and sets the flag, so the following
            // USER_PRESENT does nothing.
            if ( !wasScreenOn )
            {
                displayLockScreen( context, "ACTION_SCREEN_OFF" );
            }
        }
        else if ( intent.getAction().equals( Intent.ACTION_USER_FOREGROUND ) )
        {
            wasScreenOn = false;
            Log.e( TAG, "ACTION_SCREEN_OFF" + "    wasScreenOn=> " + wasScreenOn );
        }
        else if ( intent.getAction().equals( Intent.ACTION_USER_BACKGROUND ) )
        {
            wasScreenOn = false;
            Log.e( TAG, "ACTION_USER_BACKGROUND" + "    wasScreenOn=> " + wasScreenOn );
        }
        else if ( intent.getAction().equals( Intent.ACTION_PACKAGE_RESTARTED ) )
        {
            if ( !wasScreenOn )
            {
                displayLockScreen( context, "ACTION_PACKAGE_RESTARTED" );
            }
        }
        else if ( intent.getAction().equals( Intent.ACTION_SCREEN_ON ) )
        {
            if ( !wasScreenOn )
            {
                displayLockScreen( context, "ACTION_SCREEN_ON" );
            }
        }
    }


    private void displayLockScreen( Context context, String action )
    {
        Preferences pref = new Preferences( context );
        // screenType 0 is sent when a stored password passes isNotNull, and 1 when only the
        // password flag is set. If no password is set, the flag stays false and the next event
        // tries again.
        if ( pref.isPasswordSet() && Utility.isNotNull( pref.getPassword() ) )
        {
            wasScreenOn = true;
            final Intent intent = new Intent( context, PasswordActivity.class );
            intent.putExtra( "screenType", 0 );
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity( intent );
        }
        else if ( pref.isPasswordSet() )
        {
            wasScreenOn = true;
            final Intent intent = new Intent( context, PasswordActivity.class );
            intent.putExtra( "screenType", 1 );
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP );
            context.startActivity( intent );
        }
        Log.e( TAG, action + "   wasScreenOn=> " + wasScreenOn );
    }

}
