/*
 * Copies five keys of a JSONObject into public string fields through optString, so a missing key
 * gives a default value rather than an exception. The key addtime fills the field addTime.
 */
package com.telbetro.yinongbao.unit.hospital;

import org.json.JSONObject;

public class AskQuestionUnit {
    public String id, title, addTime, replies, status;

    public AskQuestionUnit(JSONObject json) {
        id = json.optString("id");
        title = json.optString("title");
        addTime = json.optString("addtime");
        replies = json.optString("replies");
        status = json.optString("status");
    }
}
