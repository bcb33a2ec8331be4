/*
 * Builds one tab per configured explore page and keeps each opened page as a child WebItemFragment
 * tagged with its URL. Only current is shown; other open pages stay hidden. openPage, closePage
 * and showHome switch current with synchronous commitNow transactions and call onSelected or
 * onUnselected on the pages involved. Minimizing hides the whole page container behind a restore
 * button, and restoring reverses it. Setup runs only on the first view creation, because
 * EasyFragment reuses the same view afterwards.
 */
package com.jalnetra.michat.feature.main.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnetra.michat.R;
import com.jalnetra.michat.feature.browser.ExploreConfig;
import com.jalnetra.michat.yanxun.lable.EasyFragment;
import com.nortanex.httpclient.model.response.AppletEnterResp;

import java.util.ArrayList;
import java.util.List;

/**
 * 探索标签页：每个探索页一个 WebItemFragment，点标签切换；可最小化与恢复，关闭后回到第一个页面。
 */
public class Nav1Fragment extends EasyFragment {
    private final List<AppletEnterResp.ExplorePage> pages = new ArrayList<>();
    private final List<WebItemFragment> openPages = new ArrayList<>();
    private WebItemFragment current;
    private View pageContainer;
    private View restoreButton;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_nav1;
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState, boolean isFirstCreate) {
        // Tabs, listeners and open pages from the first creation are still in place.
        if (!isFirstCreate) return;
        pageContainer = findView(R.id.fl_explore_page);
        restoreButton = findView(R.id.tv_explore_restore);
        restoreButton.setOnClickListener(v -> restoreExplore());
        pages.addAll(ExploreConfig.getAppletEnterResp().explorePages());
        ViewGroup tabs = (ViewGroup) findView(R.id.ll_explore_tabs);
        // A single page needs no tab strip.
        tabs.setVisibility(pages.size() > 1 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < pages.size(); i++) {
            TextView tab = new TextView(getActivity());
            tab.setText(pages.get(i).title);
            tab.setPadding(24, 16, 24, 16);
            tab.setTextColor(getResources().getColor(R.color.tab_text, null));
            int index = i;
            tab.setOnClickListener(v -> openPage(index));
            // Width 0 with weight 1 splits the strip evenly among the tabs.
            tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        if (savedInstanceState != null) {
            // 重建后，系统已恢复的页面重新接上
            for (AppletEnterResp.ExplorePage page : pages) {
                // Pages are added with their URL as the tag, so the tag finds the restored
                // fragment. closeListener is a plain field that the system does not restore, so it
                // is set again.
                WebItemFragment restored = (WebItemFragment) getChildFragmentManager().findFragmentByTag(page.url);
                if (restored != null) {
                    restored.closeListener = v -> closePage();
                    openPages.add(restored);
                    // Hidden pages stay open in the background. The one left visible becomes
                    // current.
                    if (!restored.isHidden()) current = restored;
                }
            }
        }
        if (current == null && !pages.isEmpty()) {
            // Runs on a fresh start, or when nothing visible was restored.
            openPage(0);
        }
    }

    /** 打开第 index 个探索页；已打开的切过去，当前页再点一次只在主页还没加载时加载它。 */
    private void openPage(int index) {
        AppletEnterResp.ExplorePage page = pages.get(index);
        WebItemFragment target = null;
        for (WebItemFragment f : openPages) {
            // The last match wins. Tabs with the same URL all map to one fragment.
            if (page.url.equals(f.getTag())) target = f;
        }
        if (target != null && target == current) {
            target.loadUrlAndTitle(page.url, page.title);
            return;
        }
        if (current != null) {
            current.onUnselected();
            // The old page is hidden first, so only one page is ever visible.
            getChildFragmentManager().beginTransaction().hide(current).commitNow();
        }
        if (target == null) {
            target = new WebItemFragment(v -> closePage());
            target.homeUrl = page.url;
            target.pageTitle = page.title;
            openPages.add(target);
            current = target;
            // A newly added page gets no onSelected call; only pages shown again do.
            getChildFragmentManager().beginTransaction().add(R.id.fl_explore_page, target, page.url).commitNow();
        } else {
            current = target;
            getChildFragmentManager().beginTransaction().show(target).commitNow();
            target.onSelected();
        }
    }

    public void minimizeExplore() {
        if (current == null) return;
        current.onMinimize();
        pageContainer.setVisibility(View.GONE);
        restoreButton.setVisibility(View.VISIBLE);
    }

    public void restoreExplore() {
        pageContainer.setVisibility(View.VISIBLE);
        restoreButton.setVisibility(View.GONE);
        if (current != null) current.onRestore();
    }

    /** 回到首页：切到第一个探索页，它已打开时不重新加载。 */
    public void showHome() {
        // Restored first so the first page is visible once it is selected.
        if (pageContainer.getVisibility() != View.VISIBLE) restoreExplore();
        if (!pages.isEmpty()) openPage(0);
    }

    public List<WebItemFragment> getOpenPages() {
        // Returns the live list, not a copy.
        return openPages;
    }

    private void closePage() {
        WebItemFragment closing = current;
        if (closing == null) return;
        openPages.remove(closing);
        current = null;
        getChildFragmentManager().beginTransaction().remove(closing).commitNow();
        if (!openPages.isEmpty()) {
            // The most recently opened remaining page becomes current. If none remain, the
            // container stays empty until a tab is tapped.
            current = openPages.get(openPages.size() - 1);
            getChildFragmentManager().beginTransaction().show(current).commitNow();
            current.onSelected();
        }
    }
}
