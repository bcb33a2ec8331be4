/*
 * Immutable holder for one current_user row as read by CurrentUserDao. Every field is set once in
 * the constructor and only getters are exposed.
 */
package com.nortanex.db.table;

/**
 * 当前登录用户。
 */
public final class CurrentUser {
    private final long uid;
    private final String loginname;
    private final String nick;
    private final String phone;
    private final String avatar;

    public CurrentUser(long uid, String loginname, String nick, String phone, String avatar) {
        this.uid = uid;
        this.loginname = loginname;
        this.nick = nick;
        this.phone = phone;
        this.avatar = avatar;
    }

    public long getUid() {
        return uid;
    }

    public String getLoginname() {
        return loginname;
    }

    public String getNick() {
        return nick;
    }

    public String getPhone() {
        return phone;
    }

    public String getAvatar() {
        return avatar;
    }
}
