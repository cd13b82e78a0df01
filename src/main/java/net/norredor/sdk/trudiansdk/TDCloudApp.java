/*
 * Signs and posts form-encoded requests to a cloud device-control API and turns each JSON reply
 * into a TDCloudResult. Each public operation starts from initParams, adds its own fields and
 * hands the sorted map to callRestful. callRestful joins the endpoint name onto apiUrl, posts
 * every parameter plus a sign computed by generateSign, and reads code, msg and data from the
 * reply. The three fields are read on every call, so a setter changes all later requests. A
 * non-success HTTP status or an I/O error gives null rather than an exception.
 */
package net.norredor.sdk.trudiansdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.norredor.sdk.trudiansdk.constants.CardOpt;
import net.norredor.sdk.trudiansdk.constants.CardType;
import net.norredor.sdk.trudiansdk.constants.QrType;
import net.norredor.sdk.trudiansdk.util.MD5Utils;
import net.norredor.sdk.trudiansdk.util.RandomString;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 云平台API接口
 * 
 * http body参数以application/x-www-form-urlencoded表单方式提交.
 */
public class TDCloudApp {

    /**
     * Posted as the appId parameter and also used as the prefix of every nonceStr.
     */
    private String appId;

    /**
     * Only appended to the text that generateSign hashes; it is never posted as a field.
     */
    private String secretKey;

    /**
     * Base address; callRestful adds a slash before the endpoint name only when this value does
     * not already end with one.
     */
    private String apiUrl;

    public TDCloudApp(String appId, String secretKey, String apiUrl) {
        this.appId = appId;
        this.secretKey = secretKey;
        this.apiUrl = apiUrl;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * 初始化请求参数
     * 
     * @return 初始化请求参数
     */
    private TreeMap<String, String> initParams() {
        // A TreeMap keeps keys in ascending string order, so generateSign always joins them in the
        // same order for the same set of parameters.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("appId", appId);
        // The nonce is appId, an underscore and RandomString.getRandomString(13), so it differs
        // between calls made with the same appId.
        params.put("nonceStr", appId + "_" + RandomString.getRandomString(13));
        // Whole seconds: 1700000000123 ms becomes "1700000000".
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return params;
    }

    /**
     * 产生计算sign的方法
     * @param requestMethod get或者post
     * @param signMap 请求参数
     * @return 签名后的字符串
     */
    private String generateSign(String requestMethod, TreeMap<String, String> signMap) {

        // 去掉sign
        if (signMap.containsKey("sign")) {
            // Keeps any earlier sign out of the hashed text; this changes the caller's map, which
            // callRestful has already copied into the form.
            signMap.remove("sign");
        }

        StringBuffer sbSign = new StringBuffer();
        for (Map.Entry<String, String> row : signMap.entrySet()) {

            // Empty values are left out of the signature but are still posted by callRestful, for
            // example qrcode's blank localId.
            if ("".equals(row.getValue()) || row.getKey() == "sign") {
                continue;
            }

            try {
                sbSign.append(row.getKey()).append("=").append(URLEncoder.encode(row.getValue(), "utf-8")).append("&");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        String paramStr = sbSign.toString().trim();
        if (paramStr.length() > 0) {
            // Drops the trailing "&" left by the loop; with no parameters the string stays empty.
            paramStr = paramStr.substring(0, paramStr.length() - 1);
        }

        // For appId=a, localId=L, nonceStr=n, timestamp=t the hashed text is
        // "POSTappId=a&localId=L&nonceStr=n&timestamp=t" followed directly by secretKey, with each
        // value URL-encoded as UTF-8.
        return MD5Utils.MD5Encode(requestMethod.toUpperCase() + paramStr + secretKey);
    }

    /**
     * API接口调用方法
     * @param postfix 后缀API
     * @param params 请求参数
     * @return TDCloudResult 访问结果
     */
    private TDCloudResult callRestful(String postfix, TreeMap<String, String> params) {

        String url = this.apiUrl;

        // Base "x/api" and base "x/api/" both become "x/api/unlock" for postfix "unlock".
        if (!url.endsWith("/")) {
            url = url + "/" + postfix;
        } else {
            url = url + postfix;
        }

        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> row : params.entrySet()) {
            builder.add(row.getKey(), row.getValue());
        }

        // Sign is added after the loop, so it is posted as a form field but is never part of its
        // own input.
        builder.add("sign", generateSign("post", params));

        RequestBody body = builder.build();

        Request request = new Request.Builder().url(url).post(body).build();

        OkHttpClient client = new OkHttpClient();
        try {
            // Blocking call made on the caller's thread.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                String result = response.body().string();
                response.close();

                TDCloudResult feedback = new TDCloudResult();
                JsonParser jsonParser = new JsonParser();
                JsonObject root = (JsonObject)jsonParser.parse(result);
                // code and msg are read from the top level of the JSON object.
                feedback.setCode(root.get("code").getAsInt());
                feedback.setMsg(root.get("msg").getAsString());
                JsonElement jsonData = root.get("data");
                // A JSON null data leaves data unset; otherwise every member is flattened to a
                // string with getAsString.
                if (!jsonData.isJsonNull()) {
                    JsonObject jsonDataObj = jsonData.getAsJsonObject();
                    Map<String, String> data = new HashMap<String, String>();
                    for (Map.Entry<String, JsonElement> row : jsonDataObj.entrySet()) {
                        data.put(row.getKey(), row.getValue().getAsString());
                    }
                    feedback.setData(data);
                }
                return feedback;
            }
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached on a non-success status or an IOException, so callers must check for null.
        return null;
    }

    /**
     * 开锁
     */
    public TDCloudResult unlock(String localId) {

        TreeMap<String, String> params = initParams();
        params.put("localId", localId);
        return callRestful("unlock", params);
    }

    /**
     * 重启
     */
    public TDCloudResult restart(String localId) {

        TreeMap<String, String> params = initParams();
        params.put("localId", localId);
        return callRestful("restart", params);
    }

    /**
     * 开始发卡
     */
    public TDCloudResult startSendCard(String localId, CardType cardType) {

        TreeMap<String, String> params = initParams();
        params.put("localId", localId);
        // The enum's numeric value is posted as cardType, and the endpoint stays fixed.
        params.put("cardType", String.valueOf(cardType.getValue()));
        return callRestful("startSendCard", params);
    }

    /**
     * 停止发卡
     */
    public TDCloudResult stopSendCard(String localId, CardType cardType) {

        TreeMap<String, String> params = initParams();
        params.put("localId", localId);
        params.put("cardType", String.valueOf(cardType.getValue()));
        return callRestful("stopSendCard", params);

    }

    /**
     * 设置管理卡
     */
    public TDCloudResult setManagerCard(String localId, int sectionId, String sectionPwd) {

        TreeMap<String, String> params = initParams();
        params.put("localId", localId);
        params.put("sectionId", String.valueOf(sectionId));
        params.put("sectionPwd", sectionPwd);
        return callRestful("setManagerCard", params);

    }

    /**
     * 设置各种卡片
     * cardOpt: 1-增加, 2-删除, 3-删除全部 
     */
    private TDCloudResult setCard(String localId, CardType cardType, CardOpt cardOpt, String cardSN) {

        TreeMap<String, String> params = initParams();
        params.put("localId", localId);
        params.put("cardOpt", String.valueOf(cardOpt.getValue()));
        params.put("cardSN", cardSN);
        // Here the card type picks the endpoint path through getTypeName and is not posted as a
        // field; cardOpt is 1, 2 or 3.
        return callRestful(cardType.getTypeName(), params);
    }

    /**
     * 设置IC卡
     * @param localId 设备序列号
     * @param cardOpt 卡片操作类型
     * @param cardSN 卡号
     * @return TDCloudResult
     */
    public TDCloudResult setICCard(String localId, CardOpt cardOpt, String cardSN) {

        return setCard(localId, CardType.ICCARD, cardOpt, cardSN);
    }

    /**
     * 设置ID卡
     * @param localId  设备序列号
     * @param cardOpt 卡片操作类型
     * @param cardSN 卡号
     * @return TDCloudResult
     */
    public TDCloudResult setIDCard(String localId, CardOpt cardOpt, String cardSN) {

        return setCard(localId, CardType.IDCARD, cardOpt, cardSN);
    }

    /**
     * 设置活体卡
     * @param localId 设备序列号
     * @param cardOpt 卡片操作类型
     * @param cardSN 卡号
     * @return TDCloudResult
     */
    public TDCloudResult setLiveCard(String localId, CardOpt cardOpt, String cardSN) {
        return setCard(localId, CardType.LIVECARD, cardOpt, cardSN);
    }

    /**
     * 推送二维码
     * @param startTime 起始时间
     * @param endTime 结束时间
     * @param qrType 二维码类型
     * @param qrId 二维码id
     * @param localIds 设备id
     * @param acNums 终端号码
     * @return 访问结果
     */
    public TDCloudResult qrcode(long startTime, long endTime, QrType qrType, int qrId, String localIds, String acNums) {
        TreeMap<String, String> params = initParams();
        params.put("localId", "");
        params.put("startTime", String.valueOf(startTime));
        params.put("endTime", String.valueOf(endTime));
        // ONCE is posted as "0"; every other type is posted as "1".
        params.put("qrType", qrType == QrType.ONCE ? "0" : "1");
        params.put("qrId", String.valueOf(qrId));
        // Null or blank input becomes "", which the signature then skips.
        if (localIds != null && !"".equals(localIds.trim())) {
            params.put("localIds", localIds.trim());
        } else {
            params.put("localIds", "");
        }

        if (acNums != null && !"".equals(acNums.trim())) {
            params.put("acNums", acNums.trim());
        } else {
            params.put("acNums", "");
        }

        return callRestful("qrcode", params);
    }
}
