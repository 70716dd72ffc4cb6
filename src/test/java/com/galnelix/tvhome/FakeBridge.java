package com.galnelix.tvhome;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test double of the task service that TaskBridgeServer runs as the shell on a TV: answers the same
 * JSON requests over a binder, from a fixed task list, and records what it was asked to do.
 */
final class FakeBridge extends Binder {
    final ArrayList<String> done = new ArrayList<>();
    final ArrayList<Integer> tasks = new ArrayList<>();
    final ArrayList<String> packages = new ArrayList<>();

    FakeBridge task(int id, String packageName) { tasks.add(id); packages.add(packageName); return this; }

    @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(TaskBridgeServer.DESCRIPTOR);
        try {
            JSONObject request = new JSONObject(data.readString());
            String action = request.getString("action");
            JSONObject out = new JSONObject().put("ok", true);
            if (action.equals("status")) out.put("version", "0.11.1").put("canRemove", true).put("removeMode", "task")
                    .put("wake", false).put("lastWake", "尚无唤醒记录");
            else if (action.equals("list")) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < tasks.size(); i++)
                    list.put(new JSONObject().put("id", tasks.get(i)).put("package", packages.get(i)).put("removable", true));
                out.put("tasks", list);
            } else if (action.equals("snapshot")) out.put("available", false);
            else if (!action.equals("configure")) done.add(action + " " + request.getInt("id"));
            reply.writeNoException();
            reply.writeString(out.toString());
        } catch (Exception error) {
            throw new AssertionError(error);
        }
        return true;
    }
}
