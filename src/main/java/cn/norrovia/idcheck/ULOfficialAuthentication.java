/*
 * Keeps static state: init stores the activity and credentials and sets isInit, and every later
 * call reads them, so init has to succeed first. An empty gameCode or secret leaves isInit false
 * and stores nothing. check and query also record in the "officialAuthentication" preferences
 * file, per identity number, whether the last answer was "still verifying", and isInAuth reads
 * that record back. report sends the identity saved by ULIdCheckTool and leaves that record alone.
 * Every outcome, including local and network failures, reaches the caller through deliver on the
 * main looper.
 */
package cn.norrovia.idcheck;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.norrovia.idcheck.tools.IdCheckHttp;
import cn.norrovia.idcheck.tools.IdCheckLog;
import cn.norrovia.idcheck.tools.IdCheckShareInfo;
import cn.norrovia.idcheck.tools.IdCheckTool;

import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Client of the official real-name authentication server. Every request is a JSON body carrying
 * gameCode and extra, POSTed with its HMAC-SHA256 under the secret, in hex, in the "sign" header.
 * The server answers {"code": 0 failed, 1 verified, 2 still verifying, "msg": ...}. Results reach
 * the callback on the main thread.
 */
public class ULOfficialAuthentication
{
    /**
     * IdCheckHttp swaps this scheme, host and port for the idcheck.server system property when it
     * is set.
     */
    private static final String SERVER_URL = "https://idcheck.example/authentication";
    private static final String TAG = "ULOfficialAuthentication";
    private static final String IN_AUTH_FILE = "officialAuthentication";

    private static Activity activity;
    private static String gameCode;
    private static String secret;
    private static String extra;
    private static boolean isInit = false;

    public static void init(Activity activity, String gameCode, String secret, String extra, ULIdCheckInitListener l)
    {
        // Cleared first, so a failed re-init reports not initialised even after an earlier
        // success; the previously stored fields are kept.
        isInit = false;
        if (TextUtils.isEmpty(gameCode) || TextUtils.isEmpty(secret))
        {
            IdCheckLog.e(TAG, "init:gameCode and secret cannot be empty");
            if (l != null)
            {
                l.onFail("init:gameCode and secret cannot be empty");
            }
            return;
        }
        ULOfficialAuthentication.activity = activity;
        ULOfficialAuthentication.gameCode = gameCode;
        ULOfficialAuthentication.secret = secret;
        ULOfficialAuthentication.extra = extra;
        isInit = true;
        if (l != null)
        {
            l.onSuccess();
        }
    }

    public static boolean isInit()
    {
        return isInit;
    }

    /**
     * True when the last answer for this number was 2, still verifying.
     */
    public static boolean isInAuth(String identityNumber)
    {
        // A number that was never answered reads as "0", so it is not in authentication.
        return "1".equals(IdCheckShareInfo.getInstance().getString(activity, IN_AUTH_FILE, identityNumber, "0"));
    }

    public static void check(String name, String identityNumber, CallBack callBack)
    {
        // Passing the number lets the answer update this number's in-authentication record.
        post("/check", newBody().add("idNum", identityNumber).add("name", name), identityNumber, callBack);
    }

    public static void query(String identityNumber, CallBack callBack)
    {
        post("/query", newBody().add("idNum", identityNumber), identityNumber, callBack);
    }

    /**
     * Reports the saved identity going online (1) or offline (0) at the server time.
     */
    public static void report(int status, CallBack callBack)
    {
        ULIdCheckManager.IdentityInfo identityInfo = ULIdCheckTool.loadIdentityInfo(activity);
        if (identityInfo == null)
        {
            // Without a saved identity, a failure is delivered and no request is sent.
            deliver(callBack, new Result(0, ULIdCheckManager.ID_INFO_VALIDATE_ERROR));
            return;
        }
        // A null number keeps report answers from changing any in-authentication record; the time
        // is the server time in milliseconds.
        post("/report", newBody().add("idNum", identityInfo.getIdentityNumber()).add("status", status).add("time", ULIdCheckManager.getInstance().getCurrentServerTimeMillis()), null, callBack);
    }

    private static JsonObject newBody()
    {
        // gameCode and extra come from init; before init they are null.
        return new JsonObject().add("gameCode", gameCode).add("extra", extra);
    }

    /**
     * A network or server error is code 0 with ID_INFO_VALIDATE_ERROR. With a number, the answer
     * decides whether that number is still in authentication.
     */
    private static void post(String path, JsonObject body, final String identityNumber, final CallBack callBack)
    {
        // The same string is both signed and sent, so the signature covers exactly the bytes the
        // server receives.
        String json = body.toString();
        IdCheckHttp.doPostJson(SERVER_URL + path, json, sign(json), new Callback()
        {
            // onFailure writes no in-authentication record, so after a connection error the
            // previous answer for that number still stands.
            public void onFailure(Call call, IOException e)
            {
                IdCheckLog.e(ULOfficialAuthentication.TAG, "onFailure:" + e.getMessage());
                ULOfficialAuthentication.deliver(callBack, new Result(0, ULIdCheckManager.ID_INFO_VALIDATE_ERROR));
            }

            public void onResponse(Call call, Response response) throws IOException
            {
                // This default remains for a non-2xx status, unreadable JSON, or a code that is
                // missing or negative (read as -1).
                Result result = new Result(0, ULIdCheckManager.ID_INFO_VALIDATE_ERROR);
                try
                {
                    // The body is read before the status check, so error responses are logged too.
                    String text = response.body().string();
                    IdCheckLog.i(ULOfficialAuthentication.TAG, "onResponse:" + text);
                    if (response.isSuccessful())
                    {
                        JsonObject jo = JsonObject.readFrom(text);
                        int code = IdCheckTool.GetJsonValInt(jo, "code", -1);
                        if (code == 0)
                        {
                            result = new Result(0, ULIdCheckManager.NAME_DO_NOT_MATCH_ID_NUMBER);
                        }
                        else if (code == 1)
                        {
                            result = new Result(1, ULIdCheckManager.ID_CHECK_SUCCESS);
                        }
                        else if (code > 0)
                        {
                            result = new Result(code, jo.getString("msg", ""));
                        }
                    }
                }
                catch (Exception e)
                {
                    IdCheckLog.e(ULOfficialAuthentication.TAG, "onResponse:" + e.getMessage());
                }
                if (identityNumber != null)
                {
                    // Any result other than 2 clears the flag, including the failure default.
                    IdCheckShareInfo.getInstance().putString(ULOfficialAuthentication.activity, ULOfficialAuthentication.IN_AUTH_FILE, identityNumber, result.getCode() == 2 ? "1" : "0");
                }
                ULOfficialAuthentication.deliver(callBack, result);
            }
        });
    }

    private static void deliver(final CallBack callBack, final Result result)
    {
        // The callback is called without a null check, so every caller must pass one.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                callBack.onResult(result);
            }
        });
    }

    private static String sign(String body)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Before a successful init, secret is null; the failure that causes is caught below
            // and rethrown as IllegalStateException from post.
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body.getBytes(StandardCharsets.UTF_8)))
            {
                // Two lowercase hex digits per byte; Formatter treats a negative byte as unsigned,
                // so -1 becomes "ff", and the 32-byte MAC gives 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public interface CallBack
    {
        void onResult(Result result);
    }

    /**
     * An immutable code and message pair, built either locally or from the server's answer.
     */
    public static class Result
    {
        private int code;
        private String msg;

        public Result(int code, String msg)
        {
            this.code = code;
            this.msg = msg;
        }

        /**
         * 0 failed, 1 verified, 2 still verifying.
         */
        public int getCode()
        {
            return this.code;
        }

        public String getMsg()
        {
            return this.msg;
        }

        public String toString()
        {
            return "code=" + this.code + ";msg=" + this.msg;
        }
    }
}
