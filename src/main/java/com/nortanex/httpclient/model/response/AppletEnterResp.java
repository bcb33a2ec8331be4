/*
 * Holds the explore pages, each a title with its home URL, in final fields set once by the
 * constructors.
 */
package com.nortanex.httpclient.model.response;

import java.util.List;

/**
 * 应用入口配置：探索页列表。
 */
public class AppletEnterResp {
    private final List<ExplorePage> pages;

    public AppletEnterResp(List<ExplorePage> pages) {
        this.pages = pages;
    }

    /**
     * Returns the same list the constructor received, not a copy.
     */
    public List<ExplorePage> explorePages() {
        return pages;
    }

    /** 一个探索页：标题与主页地址。 */
    public static final class ExplorePage {
        public final String title;
        public final String url;

        public ExplorePage(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }
}
