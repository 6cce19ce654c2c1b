/*
 * Mutable record of four strings, each with a getter and setter and nothing else. Values start
 * null and are stored exactly as given, with no check that qrcode or avatar holds any particular
 * format.
 */
package com.telbetro.yinongbao.unit.person;

public class CodeUnit {
    private String avatar;
    private String member_id;
    private String qrcode;
    private String user_name;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getMember_id() {
        return member_id;
    }

    public void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }
}
