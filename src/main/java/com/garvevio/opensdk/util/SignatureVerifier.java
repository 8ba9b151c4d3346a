/*
 * Checks RSA signatures on JSON responses before they reach callers. When encVersion is 2, the
 * string field data is what was signed; otherwise the signed bytes are the raw response text
 * between "data": and ,"signature". verifyAndNotify does the check for every entry point:
 * verifyResponse uses the key cached by updatePublicKey and reports to a callback, while
 * verifyWithPem and verifyPayload parse a PEM key on each call and only return a boolean. The
 * signature algorithm name is read from SdkConfig's shared HTTP client.
 */
package com.garvevio.opensdk.util;

import android.util.Base64;

import com.garvevio.opensdk.common.GarveVioCallback;
import com.garvevio.opensdk.common.model.ResponseThrowable;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureVerifier {
    private static RSAPublicKey publicKey;
    private static String publicKeyText;

    public static String decodeBase64(String src) {
        try {
            return new String(Base64.decode(src, Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(e.getMessage());
        }
        return "";
    }

    /**
     * @param isBase64Decode true表示返回数据要进行base64 decode
     * */
    public static String extractData(String rsp,boolean isBase64Decode){
        if(CheckUtils.isEmpty(rsp)){
            return null;
        }
        try {
            JSONObject obj = new JSONObject(rsp);
            if(isV2Format(obj)){
                String data = obj.optString("data");
                Logger.log("v2data = " + data);
                return isBase64Decode ? decodeBase64(data) : data;
            }else {
                // Legacy responses keep the signed text exactly as sent, so it is cut from the raw
                // string rather than rebuilt by JSONObject. Example: for
                // {"code":200,"data":{"a":1},"signature":"x"} the +7 skips the seven characters of
                // "data": and the result is {"a":1}. isBase64Decode has no effect on this path.
                int dataIndex = rsp.indexOf("\"data\":");
                int signatureIndex = rsp.indexOf(",\"signature\"");
                if(dataIndex > 0 && signatureIndex > 0 && dataIndex < signatureIndex){
                    String data = rsp.substring(dataIndex + 7, signatureIndex);
                    Logger.log("data = " + data);
                    return data;
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        // Null also comes back for empty input, unparseable JSON or a missing data or signature
        // marker.
        return null;
    }

    public static boolean verifyResponse(String jsonData, GarveVioCallback callback) {
        return verifyAndNotify(jsonData, publicKey, callback);
    }

    public static boolean verifyWithPem(String jsonData, String pemPublicKey) {
        try {
            return verifyAndNotify(jsonData, parsePublicKey(pemPublicKey), null);
        } catch (Exception e) {
            Logger.error("验签异常：" + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public static boolean verifyPayload(String data, String signature, String pemPublicKey, int encVersion) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 200);
            if (UrlConfig.ENC_VERSION_2 == encVersion) {
                jsonObject.put("data", data);
                jsonObject.put("encVersion", UrlConfig.ENC_VERSION_2);

            } else {
                // For the legacy format data is parsed and re-serialized, so the signature is
                // checked against JSONObject's text for it, and the check relies on signature
                // being written after data.
                jsonObject.put("data", new JSONObject(data));
            }

            jsonObject.put("signature", signature);
            jsonObject.put("algorithm", "sha256");
            return verifyAndNotify(jsonObject.toString(), parsePublicKey(pemPublicKey), null);

        } catch (Exception e) {
            Logger.error("验签异常：" + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    private static boolean checkSignature(String data, String signature, RSAPublicKey publicKey) {
        boolean verify = false;
        try {
            // The signature is Base64 text; it is decoded before verifying the UTF-8 bytes of
            // data.
            byte[] sigBytes = Base64.decode(signature.getBytes(), Base64.DEFAULT);
            Logger.log("sign method: " + SdkConfig.getHttpClient().getSignAlgorithm());
            Signature verifier = Signature.getInstance(SdkConfig.getHttpClient().getSignAlgorithm());
            verifier.initVerify(publicKey);
            verifier.update(data.getBytes("UTF-8"));
            verify = verifier.verify(sigBytes);

            Logger.log("check sign result: " + verify);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Logger.error("NoSuchAlgorithmException");
        } catch (NullPointerException e) {
            e.printStackTrace();
            Logger.error("NullPointerException");
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            Logger.error("InvalidKeyException");
        } catch (Exception e) {
            Logger.error("Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return verify;
    }

    private static boolean verifyAndNotify(String rsp, RSAPublicKey publicKey, GarveVioCallback callback) {
        String data;
        JSONObject json;
        int dataIndex;
        int signatureIndex;
        String errorMsg = null;
        ResponseThrowable throwable = null;
        // Errors are reported with codes: 1007 when there is no key, 1001 when the response isn't
        // JSON or the legacy markers are missing, and 1008 when data is empty or the signature
        // doesn't match. The first one found is the only one reported.
        if (CheckUtils.isNotEmpty(publicKey)) {
            try {
                json = new JSONObject(rsp);
                if(isV2Format(json)){
                    String v2data = json.optString("data");
                    String signature = json.optString("signature");
                    Logger.log("v2data = " + v2data);
                    Logger.log("signature = " + signature);
                    // Fails when v2data is empty or the signature check returns false.
                    if (!(!CheckUtils.isEmpty(v2data) && checkSignature(v2data, signature, publicKey))) {
                        throwable = new ResponseThrowable(1008, "check sign error 1");
                        errorMsg = throwable.toString();
                    }
                }else{
                    dataIndex = rsp.indexOf("\"data\":");
                    signatureIndex = rsp.indexOf(",\"signature\"");
                    if (dataIndex > 0 && signatureIndex > 0 && dataIndex < signatureIndex) {
                        data = rsp.substring(dataIndex + 7, signatureIndex);
                        Logger.log("data = " + data);
                        String signature = json.optString("signature");
                        if (!(!CheckUtils.isEmpty(data) && checkSignature(data, signature, publicKey))) {
                            throwable = new ResponseThrowable(1008, "check sign error 2");
                            errorMsg = throwable.toString();
                        }
                    } else {
                        throwable = new ResponseThrowable(1001, "parse data error!");
                        errorMsg = throwable.toString();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                throwable = new ResponseThrowable(1001, "parse data error");
                errorMsg = throwable.toString();
            }
        } else {
            throwable = new ResponseThrowable(1007, "cannot find public key");
            errorMsg = throwable.toString();
        }
        // On failure onError receives the ResponseThrowable's text; on success onSuccess receives
        // the whole raw response, not just data. A null callback only skips notification.
        if (CheckUtils.isNotEmpty(errorMsg)) {
            if (callback != null) {
                callback.onError(errorMsg);
            }
            return false;
        }
        if (callback != null) {
            callback.onSuccess(rsp);
        }
        return true;
    }

    public static boolean isV2Format(JSONObject jsonData){
        // A missing encVersion reads as 0, so such responses take the legacy path.
        return UrlConfig.ENC_VERSION_2 == jsonData.optInt("encVersion",0);
    }


    /**
     * Base64.DEFAULT inserts line breaks in long output, so the result may contain newlines.
     */
    public static String encodeBase64(String src) {
        try {
            return new String(Base64.encode(src.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.error(e.getMessage());
        }
        return "";
    }

    /**
     * Strips the PEM header and footer, Base64-decodes the rest as an X.509 SubjectPublicKeyInfo
     * and casts the key to RSAPublicKey; a non-RSA or malformed key throws.
     */
    private static RSAPublicKey parsePublicKey(String publicKey) throws Exception {
        publicKey = publicKey.replace("-----BEGIN PUBLIC KEY-----", "");
        publicKey = publicKey.replace("-----END PUBLIC KEY-----", "");
        byte[] buffer = Base64.decode(publicKey, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
        return (RSAPublicKey) keyFactory.generatePublic(keySpec);
    }

    /**
     * Returns null when the key was cleared, unchanged or parsed, and the exception message when
     * parsing fails. An empty argument clears both the cached text and key, after which
     * verifyResponse reports 1007. Repeating the cached text skips parsing.
     */
    public static String updatePublicKey(String pemFormatPublicKey) {
        if (CheckUtils.isEmpty(pemFormatPublicKey)) {
            publicKeyText = null;
            publicKey = null;
            return null;
        }
        if (!pemFormatPublicKey.equals(publicKeyText)) {
            publicKeyText = pemFormatPublicKey;
            String error;
            try {
                publicKey = parsePublicKey(pemFormatPublicKey);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                error = e.getMessage();
                Logger.error("无此算法");
                return error;
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
                error = e.getMessage();
                Logger.error("公钥非法");
                return error;
            } catch (NullPointerException e) {
                e.printStackTrace();
                error = e.getMessage();
                Logger.error("公钥数据为空");
                return error;
            } catch (Exception e) {
                Logger.error("验签异常：" + e.getMessage());
                e.printStackTrace();
                return e.getMessage();
            }
        }
        return null;
    }
}
