/*
 * A content provider used only as a rendezvous point. A shell-uid caller invokes "connect" with a
 * Binder under "service" in the extras. That Binder is handed to TaskBridgeClient, and a
 * configuration sync is queued in the background. The reply returns this provider's own Binder as
 * "lifetime", which lets the caller watch this process. Every data operation throws, and getType
 * returns no type.
 */
package com.galnelix.tvhome;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public final class TaskBridgeProvider extends ContentProvider {
    /**
     * There is one Binder per provider instance, and the same object is returned on every connect.
     * Because it lives in this process, the caller can link to its death to notice when this app's
     * process goes away.
     */
    private final Binder lifetime = new Binder();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // 2000 is the shell uid
        if (Binder.getCallingUid() != 2000
                || !"connect".equals(method) || extras == null)
            throw new SecurityException("shell setup only");
        // The caller must supply its Binder under "service", or the connection is refused.
        IBinder service = extras.getBinder("service");
        if (service == null)
            throw new IllegalArgumentException("missing service");
        TaskBridgeClient.attach(service);
        TaskBridgeClient.sync(getContext());
        Bundle out = new Bundle();
        out.putBinder("lifetime", lifetime);
        return out;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
