/*
 * Returns the resource_url setting, read through AppConfig so a system property can override it;
 * it is empty when unset.
 */
package common.net;

/**
 * 头像等资源的地址前缀（设置 resource_url）。
 */
public final class UrlHelper {
    private UrlHelper() {
    }

    public static String getResourceUrl() {
        return AppConfig.INSTANCE.get("resource_url");
    }
}
