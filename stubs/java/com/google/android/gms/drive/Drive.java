/*
 * Stand-in for com.google.android.gms.drive.Drive (Google Play services, Drive API): only the API
 * and scope constants given to GoogleApiClient.Builder. Files go through the served REST client
 * com.google.api.services.drive.Drive instead.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api API = new Api("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appfolder");

    private Drive() {
    }
}
