/*
 * Carries one platform answer as a code, a message and a data map whose values are all strings, so
 * a JSON number 5 in data arrives as "5".
 */
package net.norredor.sdk.trudiansdk;

import java.util.Map;

/**
 * 云平台API访问结果
 */
public class TDCloudResult {

    /**
     * 0 with msg success on success; the sign error answer in the tests comes with 1.
     */
    private int code;

    private String msg;

    /**
     * null when the answer's data is JSON null
     */
    private Map<String, String> data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
