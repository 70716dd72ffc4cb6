/*
 * Client side of a Binder bridge. attach stores a remote IBinder in one static field, and call
 * sends JSON as a raw parcel transaction and returns the parsed reply. A death link clears the
 * field when the remote process dies, after which call fails at once with an IOException. sync
 * pushes the home configuration on a single background thread.
 */
package com.galnelix.tvhome;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class TaskBridgeClient {
    /**
     * A single thread runs queued configure calls one at a time, in the order they were submitted.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static volatile IBinder service;

    static void attach(IBinder b) {
        service = b;
        try {
            b.linkToDeath(() -> {
                // The identity check stops a death notice from an older binder from clearing a
                // newer one attached since.
                if (service == b)
                    service = null;
            }, 0);
        } catch (RemoteException e) {
            // linkToDeath throws if the binder is already dead, so the client stays disconnected.
            service = null;
        }
    }

    static void sync(Context context) {
        Context c = context.getApplicationContext();
        worker.execute(() -> {
            try {
                // Sync is best effort, so errors such as "not connected" or an error reply are
                // dropped.
                configure(c);
            } catch (Exception ignored) {
            }
        });
    }

    static JSONObject call(JSONObject request) throws Exception {
        IBinder b = service;
        if (b == null || !b.isBinderAlive())
            throw new IOException("任务服务未连接");
        // Both parcels come from the pool and are recycled in finally on every path.
        Parcel in = Parcel.obtain(), out = Parcel.obtain();
        try {
            // The request is the interface token, then the JSON text, sent as the first call
            // transaction.
            // The reply is an exception header, then the JSON text.
            in.writeInterfaceToken(TaskBridgeServer.DESCRIPTOR);
            in.writeString(request.toString());
            if (!b.transact(IBinder.FIRST_CALL_TRANSACTION, in, out, 0))
                throw new IOException("unsupported bridge");
            // Rethrows any exception the remote side wrote, before the payload is read.
            out.readException();
            String text = out.readString();
            // A null reply, or one longer than 500000 characters, is rejected before parsing.
            if (text == null || text.length() > 500_000)
                throw new IOException("response limit");
            JSONObject r = new JSONObject(text);
            // The reply must carry "ok": true. Otherwise its "error" text, or the default message,
            // becomes the IOException.
            if (!r.optBoolean("ok"))
                throw new IOException(r.optString("error", "桥接请求失败"));
            return r;
        } finally {
            in.recycle();
            out.recycle();
        }
    }

    static JSONObject request(String action) throws Exception {
        return call(new JSONObject().put("action", action));
    }

    static JSONObject task(String action, int id) throws Exception {
        return call(new JSONObject().put("action", action).put("id", id));
    }

    static JSONObject configure(Context context) throws Exception {
        // The stored home is a flattened component. An empty or malformed value gives null, and an
        // empty home package is then sent.
        ComponentName original = ComponentName.unflattenFromString(
                SystemIntegration.prefs(context).getString("original_home", ""));
        // wake is true only when home_compat is on and recent_wake, which defaults to true, has
        // not been turned off.
        boolean wake = SystemIntegration.prefs(context).getBoolean("home_compat", false)
                && context.getSharedPreferences("home", Context.MODE_PRIVATE).getBoolean("recent_wake", true);
        // The configure reply is discarded, but call still throws if it is not ok. A second round
        // trip then fetches the status.
        call(new JSONObject().put("action", "configure").put("wake", wake)
                .put("home", original == null ? "" : original.getPackageName()));
        return request("status");
    }
}
