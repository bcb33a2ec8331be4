/*
 * Singleton source of app settings. On first use it loads michat.properties from the classpath.
 * get checks a system property with the "michat." prefix before the file, so tests and launch
 * options can override any key. getList and the typed getters are built on get.
 */
package common.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 应用设置：随代码发布的 michat.properties；每一项可由 JVM 系统属性 "michat.&lt;key&gt;" 覆盖。
 */
public enum AppConfig {
    INSTANCE;

    private final Properties settings = new Properties();

    AppConfig() {
        // A missing file or a read error leaves settings empty, and every key then reads as empty
        // unless a system property sets it.
        try (InputStream in = AppConfig.class.getResourceAsStream("/michat.properties")) {
            if (in != null) {
                settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
        }
    }

    public String get(String key) {
        // The system property wins, e.g. michat.api_url set to X beats the file's api_url. The
        // value is trimmed and is never null.
        String value = System.getProperty("michat." + key, settings.getProperty(key));
        return value == null ? "" : value.trim();
    }

    /** 逗号分隔的一项，去空白、去空项。 */
    public List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        // e.g. " a, ,b" gives [a, b], and an empty value gives an empty list.
        for (String item : get(key).split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    public String getUserSiteUrl() {
        return get("user_site_url");
    }

    public boolean isExploreAsHome() {
        // Only the text true, in any letter case, turns a flag on; an empty value or any other
        // text is false.
        return Boolean.parseBoolean(get("explore_as_home"));
    }

    public boolean isShowStatusText() {
        return Boolean.parseBoolean(get("show_status_text"));
    }
}
