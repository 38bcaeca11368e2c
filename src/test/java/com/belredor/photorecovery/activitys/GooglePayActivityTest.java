/*
 * Drives GooglePayActivity under Robolectric against an emulated Play Store billing service and
 * the inherited test server. installStore registers a bindable service whose proxy answers every
 * billing call with success and records each call in storeCalls. openOnStore then builds the
 * activity and waits until billing launches its buy screen. report pushes a store result straight
 * into the activity's private purchase listener. The tests then check the server's orders, the
 * analytics logs, the store call order and that the activity finishes. The store must be installed
 * before the activity is built; without it, setup answers BILLING_UNAVAILABLE, as the first test
 * shows.
 */
package com.belredor.photorecovery.activitys;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.belredor.photorecovery.TestServer;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.util.ApiClient;
import app.util.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GooglePayActivityTest extends TestServer {
    /**
     * Purchase token placed in purchase(); the consume and acknowledge records must end with it,
     * as in "zze token-1".
     */
    private static final String TOKEN = "token-1";
    /**
     * Used both to register and bind the fake service and to fire onServiceDisconnected on the
     * billing connection.
     */
    private static final ComponentName STORE = new ComponentName("com.android.vending", "BillingService");

    /** The calls the emulated Play Store's billing service got, as "method token-or-type". */
    private final List<String> storeCalls = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() {
        // The activity copies these statics into the order it posts; the test expects packageName
        // and channelName back in that order.
        AppConfig.packageName = "com.belredor.photorecovery";
        AppConfig.channelName = "dev";
        // On a device the manifest's FacebookInitProvider starts the SDK with the process; Robolectric
        // creates no provider by itself. Debug logging shows the events the SDK creates.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    /**
     * Puts a Play Store billing service on the device, as billing 4.0.0 binds it (its internal
     * interface zzd): every check and call answers OK, the product query answers "membership" and
     * the buy call a buy intent. zze is the consume call, zzd the acknowledge call.
     */
    private void installStore() throws Exception {
        // The service is declared in the package manager with the billing bind action, so the
        // client's implicit bind intent resolves to STORE; addServiceIfNotPresent avoids a
        // duplicate entry.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(STORE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(STORE, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        // One shared bundle answers every call that doesn't return int, so the product query, the
        // buy call and the rest all see the same keys.
        Bundle answer = new Bundle();
        // A code of 0 is read as OK by the billing client.
        answer.putInt("RESPONSE_CODE", 0);
        // A single product "membership". The test later expects 9.99 as amountValue and 999 in the
        // Firebase event, both matching price_amount_micros 9990000.
        answer.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList(
                "{\"productId\":\"membership\",\"type\":\"inapp\",\"price\":\"$9.99\",\"price_amount_micros\":9990000,\"price_currency_code\":\"USD\",\"title\":\"Membership\"}")));
        // The billing client launches this intent through ProxyBillingActivity, which openOnStore
        // waits for.
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        // Serves both as asBinder's answer and as the owner of the proxy, so queryLocalInterface
        // hands the proxy straight to the client and no parcels are marshalled.
        Binder binder = new Binder();
        // The interface isn't public API, so it is loaded by name and implemented with a dynamic
        // proxy.
        Class<?> service = Class.forName("com.google.android.gms.internal.play_billing.zzd");
        Object store = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            if (method.getName().equals("asBinder")) return binder;
            // Calls may arrive on billing threads, so they are added to the synchronized list.
            // Every method other than asBinder must take at least three arguments, because the
            // third is recorded.
            storeCalls.add(method.getName() + " " + args[2]);
            // int-returning calls answer 0, read as OK; every other call gets the shared bundle.
            return method.getReturnType() == int.class ? (Object) 0 : answer;
        });
        // The descriptor must equal the one the client's stub looks up, or queryLocalInterface
        // returns null.
        binder.attachInterface((IInterface) store, "com.android.vending.billing.IInAppBillingService");
        // Makes bindService for STORE hand this binder to the billing client's ServiceConnection.
        shadowOf(app).setComponentNameAndServiceForBindService(STORE, binder);
    }

    /** Opens the activity on the emulated store and waits for the store's buy screen. */
    private GooglePayActivity openOnStore() throws Exception {
        installStore();
        // setup() runs create, start and resume, where the activity starts its billing connection.
        GooglePayActivity activity = Robolectric.buildActivity(GooglePayActivity.class).setup().get();
        // peek leaves the started intent in place; getNextStartedActivity below then takes it and
        // checks that it is the billing proxy screen.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("com.android.billingclient.api.ProxyBillingActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return activity;
    }

    /** Hands the activity's purchase listener what the store reports when its buy screen closes. */
    private static void report(GooglePayActivity activity, int code, List<Purchase> purchases) throws Exception {
        // Reflection reaches the same private listener the billing client would call, skipping the
        // ProxyBillingActivity round trip.
        Field field = GooglePayActivity.class.getDeclaredField("purchasesUpdatedListener");
        field.setAccessible(true);
        // Only the response code is set; the debug message stays at the builder's default.
        BillingResult result = BillingResult.newBuilder().setResponseCode(code).build();
        ((PurchasesUpdatedListener) field.get(activity)).onPurchasesUpdated(result, purchases);
    }

    /**
     * orderId "GPA.1" becomes the key the tests read from server.orders; purchaseToken carries
     * TOKEN.
     */
    private static List<Purchase> purchase() throws Exception {
        return Collections.singletonList(new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.belredor.photorecovery\","
                + "\"productId\":\"membership\",\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"" + TOKEN + "\"}", "signature"));
    }

    /**
     * ShadowLog keeps every Log call; this matches a substring against all entries of one tag.
     */
    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void withoutStoreSetupFailsAndNoPurchaseStarts() throws Exception {
        // Built without installStore, so no billing service resolves.
        GooglePayActivity activity = Robolectric.buildActivity(GooglePayActivity.class).setup().get();
        // Runs the posted main-looper tasks so the setup-finished callback is delivered before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("FRED_GooglePayActivity", "onBillingSetupFinished"));
        // setup answered BILLING_UNAVAILABLE: the code queries nothing and leaves the activity open
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(server.orders.isEmpty());
        assertFalse(AppConfig.isVip);
    }

    @Test
    public void storeDisconnectClosesIt() throws Exception {
        GooglePayActivity activity = openOnStore();
        assertFalse(activity.isFinishing());
        // The first bound connection is billing's; calling onServiceDisconnected on it emulates
        // the store going away, which must finish the activity.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(STORE);
        waitFor(activity::isFinishing);
    }

    @Test
    public void donePurchaseIsConsumedReportedLoggedAcknowledgedAndClosesIt() throws Exception {
        GooglePayActivity activity = openOnStore();
        report(activity, BillingResponseCode.OK, purchase());
        waitFor(activity::isFinishing);
        // The server stores each posted order under its orderId; the fields below trace the
        // purchase JSON and AppConfig into that order.
        JSONObject order = server.orders.get("GPA.1");
        assertEquals(ApiClient.getDeviceId(activity), order.getString("deviceId"));
        assertEquals(TOKEN, order.getString("purchaseToken"));
        assertEquals("9.99", order.getString("amountValue"));
        assertEquals("membership", order.getString("productId"));
        assertEquals("com.belredor.photorecovery", order.getString("packageName"));
        assertEquals("dev", order.getString("channelName"));
        // the store answers consume on its own thread, which goes on to the events and the acknowledge
        waitFor(() -> logged("FacebookSDK.AppEvents", "\"_eventName\":\"membership\""));
        waitFor(() -> logged("FirebaseAnalytics", "logEvent GooglePay Bundle[{membership=999}]"));
        waitFor(() -> storeCalls.contains("zzd " + TOKEN));
        // The last two store calls must be consume then acknowledge, both with TOKEN; earlier
        // entries come from setup, the product query and the buy call.
        assertEquals(Arrays.asList("zze " + TOKEN, "zzd " + TOKEN), storeCalls.subList(storeCalls.size() - 2, storeCalls.size()));
        // Reporting the purchase neither marks the order paid nor makes the user VIP.
        assertFalse(order.getBooleanValue("paid"));
        assertFalse(AppConfig.isVip);
    }

    @Test
    public void cancelledPurchaseClosesItWithoutOrder() throws Exception {
        GooglePayActivity activity = openOnStore();
        // Cancel comes with a null purchase list; the activity finishes at once, before any
        // waiting.
        report(activity, BillingResponseCode.USER_CANCELED, null);
        assertTrue(activity.isFinishing());
        // Sleeping, then idling the main looper, gives background and posted work time to run, so
        // the absence of a consume call and of an order isn't just checked too early.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(storeCalls.contains("zze " + TOKEN));
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void orderTheServerCannotTakeStillClosesIt() throws Exception {
        GooglePayActivity activity = openOnStore();
        // Stopping the server first makes the order post fail; the activity still has to finish.
        server.stop();
        report(activity, BillingResponseCode.OK, purchase());
        waitFor(activity::isFinishing);
        assertTrue(server.orders.isEmpty());
    }
}
