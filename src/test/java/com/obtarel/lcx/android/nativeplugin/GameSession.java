package com.obtarel.lcx.android.nativeplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.obtarel.lcx.android.nativeplugin.core.LCXSDK;
import com.obtarel.lcx.android.nativeplugin.core.UnityActivity;
import com.obtarel.lcx.android.nativeplugin.google.BillingManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import standin.billing.PlayBillingStandIn;
import standin.keystore.AndroidKeyStoreStandIn;

/**
 * Plays the device and the game around the plug-in under Robolectric: installs the device's
 * stand-ins, launches UnityActivity, makes LCXSDK calls from a worker thread as the game's own
 * thread does while the main looper runs, and plays the screens' answers.
 */
public class GameSession {
    private static final PrintStream CONSOLE = System.out;

    public final ActivityController<UnityActivity> controller;
    public final UnityActivity activity;
    public final PlayBillingStandIn billing;
    /** Every message that the plug-in sent to the game. */
    public final List<String> messages = new ArrayList<>();
    public final byte[] signingCertificate;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private int serviceStartId;

    public GameSession() throws Exception {
        System.setOut(new PrintStream(CONSOLE, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("message to ")) {
                    messages.add(line);
                }
                super.println(line);
            }
        });
        AndroidKeyStoreStandIn.install();
        Application application = RuntimeEnvironment.getApplication();
        billing = new PlayBillingStandIn(new BillingManager(), application.getPackageName());
        billing.sell("coin100", BillingClient.SkuType.INAPP, "100 coins", "A bag of 100 coins", 1_990_000L, "USD");
        billing.sell("noncons.premium", BillingClient.SkuType.INAPP, "Premium", "Premium pass", 4_990_000L, "USD");
        billing.sell("subs.monthly", BillingClient.SkuType.SUBS, "Monthly", "Monthly pass", 9_990_000L, "USD");
        BillingManager.billingClient = billing;

        // The signing certificate that an installed APK carries.
        signingCertificate = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
        PackageInfo packageInfo = shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName());
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[]{new Signature(signingCertificate)});
        packageInfo.signingInfo = signingInfo;

        controller = Robolectric.buildActivity(UnityActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Starts LCXSDK.method(activity, args...) on the game's thread.
     */
    public Future<String> start(String method, String... args) {
        return worker.submit(() -> {
            for (Method candidate : LCXSDK.class.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length + 1
                        && candidate.getParameterTypes()[0] == Activity.class) {
                    Object[] values = new Object[args.length + 1];
                    values[0] = activity;
                    System.arraycopy(args, 0, values, 1, args.length);
                    return (String) candidate.invoke(null, values);
                }
            }
            throw new NoSuchMethodException("LCXSDK." + method + " with " + args.length + " strings");
        });
    }

    public String call(String method, String... args) throws Exception {
        Future<String> call = start(method, args);
        if (!await(call, 10_000)) {
            throw new AssertionError(method + " is still waiting");
        }
        return call.get();
    }

    /**
     * Runs the main looper until the call returns; false if it still waits after timeoutMillis.
     */
    public static boolean await(Future<?> call, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!call.isDone() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        idle();
        return call.isDone();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the view of that id name in the dialog on the screen.
     */
    public void tap(String idName) {
        idle();
        dialogView(idName).performClick();
        idle();
    }

    public <T extends View> T dialogView(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return dialog.getWindow().getDecorView().findViewById(id);
    }

    /**
     * Answers the screen that the plug-in started for a result, as that screen would.
     */
    public Intent answerScreen(int resultCode, Intent data) throws InterruptedException {
        ShadowActivity.IntentForResult started = startedScreen();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        idle();
        return started.intent;
    }

    /**
     * Plays the APPLE sign-in page: opens the started web view screen and lets the page redirect
     * to url, where {state} stands for the state that the screen sent. Returns the loaded URL.
     */
    public String redirect(String url) throws InterruptedException {
        ShadowActivity.IntentForResult started = startedScreen();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(signInScreenClass(started.intent), started.intent).setup();
        int webViewId = screen.get().getResources().getIdentifier("web_view", "id", activity.getPackageName());
        WebView webView = screen.get().findViewById(webViewId);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        String state = loaded.substring(loaded.indexOf("state=") + "state=".length());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url.replace("{state}", state), null);
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        idle();
        return loaded;
    }

    /**
     * The next screen started for a result; the game's thread starts it, so this waits for it.
     */
    public ShadowActivity.IntentForResult startedScreen() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(activity).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(5);
        }
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> signInScreenClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the service that the plug-in started, as Android would.
     */
    @SuppressWarnings("unchecked")
    public void runStartedService() throws ClassNotFoundException {
        idle();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(serviceClass, intent).create().get().onStartCommand(intent, 0, ++serviceStartId);
        idle();
    }
}
