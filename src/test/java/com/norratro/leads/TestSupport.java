package com.norratro.leads;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentService;
import android.content.ISyncStatusObserver;
import android.os.Looper;
import android.os.RemoteException;

import com.norratro.leads.database.MyContentProvider;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

import stubs.LeadsServer;

/**
 * Waits for the app's background threads and fills the local tables as the app's own writers do.
 */
public final class TestSupport {

    private static final List<ISyncStatusObserver> sStatusListeners = new CopyOnWriteArrayList<>();

    private static LeadsServer sServer;

    private TestSupport() {
    }

    /**
     * Starts the stand-in event and language server from stubs/.
     */
    public static void startServer() throws IOException {
        sServer = new LeadsServer(Paths.get("stubs"));
        sServer.start();
    }

    public static void stopServer() {
        sServer.stop();
    }

    /**
     * Robolectric has no system content service, which ContentResolver's sync status listeners go
     * through. This stands in for it, keeping the listeners so that notifySyncStatus can tell them,
     * as the sync manager does.
     */
    public static void installContentService() {
        sStatusListeners.clear();
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", Proxy.newProxyInstance(
                IContentService.class.getClassLoader(), new Class<?>[]{IContentService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addStatusChangeListener")) {
                        sStatusListeners.add((ISyncStatusObserver) args[1]);
                    } else if (method.getName().equals("removeStatusChangeListener")) {
                        sStatusListeners.remove(args[0]);
                    }
                    return null;
                }));
    }

    public static void notifySyncStatus(int which) throws RemoteException {
        for (ISyncStatusObserver listener : sStatusListeners) {
            listener.onStatusChanged(which);
        }
    }

    /**
     * Runs the main looper until the condition holds, failing after ten seconds.
     */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Stores the given key/text pairs as the dictionary of language "0".
     */
    public static void addDictionary(Context context, String... keysAndTexts) {
        for (int n = 0; n < keysAndTexts.length; n += 2) {
            final ContentValues values = new ContentValues();
            values.put("i", keysAndTexts[n]);
            values.put("t", keysAndTexts[n + 1]);
            values.put("language_id", "0");
            context.getContentResolver().insert(MyContentProvider.Uris.DICTIONARY, values);
        }
    }

    /**
     * Stores a lead with the given server id and flags.
     */
    public static void addLead(Context context, int serverId, int requiresSync, int isNew, int isDeleted) {
        final ContentValues values = new ContentValues();
        values.put("serverId", serverId);
        values.put("requires_sync", requiresSync);
        values.put("is_new", isNew);
        values.put("is_deleted", isDeleted);
        context.getContentResolver().insert(MyContentProvider.Uris.LEADS, values);
    }
}
