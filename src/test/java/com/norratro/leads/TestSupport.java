package com.norratro.leads;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentService;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.ISyncStatusObserver;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.norratro.leads.database.MyContentProvider;
import com.norratro.leads.database.SyncService;
import com.norratro.leads.database.auth.AuthUtil;
import com.norratro.leads.database.auth.AuthenticatorActivity;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import stubs.LeadsServer;

/**
 * Helpers for the tests and the start: the stand-in server, the host parts that Robolectric lacks,
 * waiting for the app's background threads, and the app's own paths to an activated event.
 */
public final class TestSupport {

    private static final List<ISyncStatusObserver> sStatusListeners = new CopyOnWriteArrayList<>();

    private TestSupport() {
    }

    /**
     * Runs the stand-in event and language server from stubs/ around a test class.
     */
    public static ExternalResource server() {
        return new ExternalResource() {
            private final LeadsServer mServer = new LeadsServer(Paths.get("stubs"));

            @Override
            protected void before() throws IOException {
                mServer.start();
            }

            @Override
            protected void after() {
                mServer.stop();
            }
        };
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
     * Enters the event code on the login screen and presses OK; answers the screen once the
     * server's answer has been handled.
     */
    public static AuthenticatorActivity enterEventCode(String eventCode) throws InterruptedException {
        final AuthenticatorActivity activity = Robolectric.buildActivity(AuthenticatorActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.activate_event_code)).setText(eventCode);
        activity.findViewById(R.id.activate_event_okay).performClick();
        waitUntil(() -> ReflectionHelpers.getField(activity, "mAuthTask") == null);
        return activity;
    }

    /**
     * Activates the event through the login screen and answers the account it made.
     */
    public static Account activate(String eventCode) throws InterruptedException {
        enterEventCode(eventCode);
        return AuthUtil.getUserAccount(RuntimeEnvironment.getApplication());
    }

    /**
     * Starts the app as its launcher does, with an event activated, and waits for the Email tab.
     */
    public static MainActivity startApp() throws InterruptedException {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.email_leads) != null && activity.findViewById(R.id.email_leads).isShown());
        return activity;
    }

    /**
     * Runs a sync of the account as Android's sync manager does: binds the sync service and starts
     * a sync through its adapter's binder, waiting for it to finish.
     */
    public static SyncResult runSync(Account account) throws Exception {
        final SyncService service = Robolectric.buildService(SyncService.class).create().get();
        final ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent()));
        final SyncResult[] result = new SyncResult[1];
        final CountDownLatch finished = new CountDownLatch(1);
        // The adapter takes calls from the system alone
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        }, "com.norratro.leads.FollowUpProvider", account, new Bundle());
        ShadowBinder.setCallingUid(Process.myUid());
        if (!finished.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("The sync did not finish");
        }
        return result[0];
    }

    /**
     * The texts of the shown text views, buttons and fields under root, in layout order.
     */
    public static List<String> shownTexts(View root) {
        final List<String> texts = new ArrayList<>();
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView) {
                texts.add(((TextView) root).getText().toString());
            } else if (root instanceof ViewGroup) {
                for (int n = 0; n < ((ViewGroup) root).getChildCount(); n++) {
                    texts.addAll(shownTexts(((ViewGroup) root).getChildAt(n)));
                }
            }
        }
        return texts;
    }

    /**
     * The label of the activity's tab with that tag. Robolectric's TabHost keeps the labels, not
     * their views.
     */
    public static String tabLabel(Activity activity, String tag) {
        final ShadowTabHost tabHost = Shadow.extract(activity.findViewById(android.R.id.tabhost));
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabHost.getSpecByTag(tag))).getIndicatorLabel();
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
