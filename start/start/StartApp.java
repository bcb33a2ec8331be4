package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nortanex.httpclient.apihost.ApiEntryRefresher;

import java.time.Duration;

import common.net.AppConfig;
import common.net.HttpClientProvider;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import p.a.y.e.a.s.e.net.AppHostStore;
import standin.ApiStandIn;
import standin.DohStandIn;

/**
 * The README's start: runs the app's API-entry layer under Robolectric (the Android host here) against the
 * stand-ins on 127.0.0.1, with the settings pointed at them through "michat.*" system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String txtName = AppConfig.INSTANCE.getList("txt_names").get(0);
        try (DohStandIn doh = new DohStandIn();
             ApiStandIn api = new ApiStandIn(true, AppConfig.INSTANCE.get("config_path"));
             ApiStandIn backup = new ApiStandIn(true, AppConfig.INSTANCE.get("config_path"))) {
            doh.a("api.michat.example", "127.0.0.1").a("api2.michat.example", "127.0.0.1");
            String next = backup.base("api2.michat.example");
            doh.txt(txtName, DohStandIn.tb1(txtName, "{\"t\":" + System.currentTimeMillis() + ",\"u\":[\""
                    + next + "\"],\"x\":[\"api.michat.example\"],\"p\":1}"));
            System.setProperty("michat.doh_servers", doh.url());
            System.setProperty("michat.api_url", api.base("api.michat.example") + "/");

            HttpClientProvider.getInstance();
            ApiEntryRefresher.start();
            Robolectric.buildActivity(Activity.class).setup();
            System.out.println("API entry at start: " + AppHostStore.getApiUrl());
            System.out.println("12 minutes pass in the foreground: the entry is refreshed from TXT " + txtName);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(12));
            for (int i = 0; i < 300 && !next.equals(AppHostStore.getApiUrl()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("API entry now:      " + AppHostStore.getApiUrl());
            System.out.println("DoH queries:        " + doh.queries);
            System.out.println("new entry answered: " + backup.requests);
        }
    }
}
