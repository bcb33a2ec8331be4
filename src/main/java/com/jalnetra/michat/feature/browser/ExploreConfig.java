/*
 * Builds the explore page list from the explore_pages setting. Each "title|url" entry becomes an
 * ExplorePage with both parts trimmed.
 */
package com.jalnetra.michat.feature.browser;

import com.nortanex.httpclient.model.response.AppletEnterResp;

import java.util.ArrayList;
import java.util.List;

import common.net.AppConfig;

/**
 * 探索页配置，来自设置 explore_pages（"标题|地址"，逗号分隔）。
 */
public final class ExploreConfig {
    private ExploreConfig() {
    }

    public static AppletEnterResp getAppletEnterResp() {
        List<AppletEnterResp.ExplorePage> pages = new ArrayList<>();
        for (String item : AppConfig.INSTANCE.getList("explore_pages")) {
            int bar = item.indexOf('|');
            // bar > 0 also drops entries that start with '|'. Only the first bar splits, so
            // "a|b|c" gives title "a" and url "b|c".
            if (bar > 0) {
                pages.add(new AppletEnterResp.ExplorePage(item.substring(0, bar).trim(), item.substring(bar + 1).trim()));
            }
        }
        return new AppletEnterResp(pages);
    }
}
