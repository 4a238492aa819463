/*
 * Android creates this provider as the app process starts, so its onCreate is where the library
 * gets the application context and begins binding the SmartPos service. Every data operation of
 * the provider contract answers null or 0.
 */
package br.com.talrezo.gpos720;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ftpos.library.smartpos.servicemanager.ServiceManager;

/**
 * Starts the library with the app (declared in the manifest): keeps the application context and
 * binds the SmartPos services. It serves no data.
 */
public class Content extends ContentProvider {

    /**
     * Static so that code without a Context can reach it; it is null until onCreate has run.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public boolean onCreate() {
        // The application context lives as long as the process, so keeping it in a static field
        // outlives no shorter-lived component.
        appContext = getContext().getApplicationContext();
        // The binding's outcome arrives through ServiceCallback, which holds the SmartPosServices
        // singleton; onCreate returns true without waiting for it.
        ServiceManager.bindPosServer(appContext, new ServiceCallback(SmartPosServices.getInstance()));
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
