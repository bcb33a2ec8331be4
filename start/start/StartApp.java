/*
 * Runs the app on a host JVM the way a user would see it. main hands the single test to JUnitCore
 * so RobolectricTestRunner builds the Android environment. start brings up loopback DoH, API,
 * backup and tunnel-route servers and points the michat.* properties at them. It then launches the
 * launcher activity, waits for the first tunnel-route request and prints the view tree. Last, it
 * advances the main looper clock and waits for the API entry to move to the backup named in the
 * signed TXT record; nothing is asserted, so only an exception makes the run fail.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import common.net.AppConfig;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import p.a.y.e.a.s.e.net.AppHostStore;
import standin.ApiStandIn;
import standin.DohStandIn;
import standin.ProxyStandIn;

/**
 * The README's start: launches the app's launcher activity from its manifest under Robolectric (the Android host
 * here), with the stand-ins running on 127.0.0.1 and the settings pointed at them through "michat.*" system
 * properties, and prints what the screen shows; then lets 12 minutes pass so the API entry is refreshed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        // Calling start directly would skip the Robolectric runner, so the class is run through
        // JUnitCore; failure traces are printed and the exit status is 0 only on success.
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The TXT record below is signed for this first configured name, and the refresh later
        // reads it.
        String txtName = AppConfig.INSTANCE.getList("txt_names").get(0);
        // try-with-resources stops all four servers even when the launch throws.
        try (DohStandIn doh = new DohStandIn();
             ApiStandIn api = new ApiStandIn(true, AppConfig.INSTANCE.get("config_path"));
             ApiStandIn backup = new ApiStandIn(true, AppConfig.INSTANCE.get("config_path"));
             ProxyStandIn route = new ProxyStandIn(0)) {
            doh.a("api.michat.example", "127.0.0.1").a("api2.michat.example", "127.0.0.1");
            // The backup's base under api2.michat.example is the entry the refresh should move to,
            // while api.michat.example, the start entry, is listed under x.
            String next = backup.base("api2.michat.example");
            doh.txt(txtName, DohStandIn.tb1(txtName, "{\"t\":" + System.currentTimeMillis() + ",\"u\":[\""
                    + next + "\"],\"x\":[\"api.michat.example\"],\"p\":1}"));
            System.setProperty("michat.doh_servers", doh.url());
            System.setProperty("michat.api_url", api.base("api.michat.example") + "/");
            System.setProperty("michat.tunnel_routes", route.route());
            // Direct connections are disallowed, and the loop below waits for the first request to
            // reach route.
            System.setProperty("michat.tunnel_direct_allowed", "false");

            // this JVM's pid, so utilcode's LogUtils finds its process in /proc as it would on a device
            ShadowProcess.setPid((int) ProcessHandle.current().pid());
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            System.out.println("Launching " + launch.getComponent().getClassName());
            View root = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(android.app.Activity.class), launch).setup().get().getWindow().getDecorView();
            // Up to 200 rounds of idle, about 4 seconds of sleep, stopping once route has had a
            // request; the extra idle afterwards lets work it posted reach the screen.
            for (int i = 0; i < 200 && route.requests.isEmpty(); i++) {
                idle();
            }
            idle();
            System.out.println("Screen:");
            print(root, "  ");
            TextView nav = root.findViewById(com.jalnetra.michat.R.id.tv_nav_message);
            System.out.println("Nav bar (" + (root.findViewById(com.jalnetra.michat.R.id.ll_nav_bar).isShown() ? "shown" : "hidden")
                    + "), last text: \"" + nav.getText() + "\"");
            System.out.println("Tunnel route asked: " + route.requests);

            System.out.println("API entry at start: " + AppHostStore.getApiUrl());
            // The looper clock jumps 12 minutes at once; the loop then gives the refresh's network
            // calls up to 300 rounds, about 6 seconds, and the entry is printed whether or not it
            // moved.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12));
            for (int i = 0; i < 300 && !next.equals(AppHostStore.getApiUrl()); i++) {
                idle();
            }
            System.out.println("12 minutes later, refreshed from TXT " + txtName + ": API entry " + AppHostStore.getApiUrl());
        }
    }

    /**
     * Runs what is due on the main looper, then sleeps 20 ms so work on other threads can progress
     * and post back.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /**
     * Prints one line per visible view, with depth shown by indentation, and skips any view that
     * is not VISIBLE together with all its children. For example, a TextView with id
     * tv_nav_message showing Hi prints as TextView #tv_nav_message "Hi" after its indent. A
     * GradientDrawable background adds its colour as eight ARGB hex digits, such as #FF000000 for
     * opaque black.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof WebView) line.append(" loaded ").append(shadowOf((WebView) view).getLastLoadedUrl());
        if (view.getBackground() instanceof GradientDrawable) {
            line.append(String.format(" colour #%08X", ((GradientDrawable) view.getBackground()).getColor().getDefaultColor()));
        }
        System.out.println(line);
        // A WebView's own children are not walked; its loaded URL is shown instead.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
