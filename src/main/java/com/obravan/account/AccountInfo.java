package com.obravan.account;

/**
 *
 * @filename AccountInfo
 * @description 第三方SDK返回的帐号信息
 *
 */
public class AccountInfo {
    private final String id;
    private final String name;
    private final String avatarUrl;
    private final int sex;
    private final String nickname;

    public AccountInfo(String id, String name, String avatarUrl, int sex, String nickname) {
        this.id = id;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.sex = sex;
        this.nickname = nickname;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public int getSex() {
        return sex;
    }

    public String getNickname() {
        return nickname;
    }
}
