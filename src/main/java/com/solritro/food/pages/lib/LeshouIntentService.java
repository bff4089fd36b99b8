/*
 * For the get-code action only, fetches a pay validation code on the IntentService worker thread
 * and reports the outcome by local broadcast. Store id, merchant id and mobile come from the login
 * info and go through Function into a signed GET URL, which HttpConnect fetches and JsonParser
 * parses. The reply reuses the request's action string, so a receiver registered for that action
 * gets a status and a message. Any other action sends no request and no reply.
 */
package com.solritro.food.pages.lib;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solritro.food.inc.Ini;
import com.solritro.food.inc.UserAuth;
import com.solritro.food.libs.Function;
import com.solritro.food.libs.HttpConnect;
import com.solritro.food.libs.JsonParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class LeshouIntentService extends IntentService {

    public LeshouIntentService() {
        super("LeshouIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (   intent.getAction().equals( "com.solritro.food.pages.LeshuaSetting.GET_CODE_ACTION" )){
            String act = "sendPayValidCode";
            Bundle loginBundle = UserAuth.getLoginInfo();
            Map<String , Object > param = new HashMap<String, Object>();
            // A missing store or merchant id becomes 0 here.
            param.put( "storeid"    , loginBundle.getInt("storeid",0) );
            param.put( "merchantid" , loginBundle.getInt("merchantid",0) );
            param.put( "mobile" , loginBundle.getString("user") );

            // The sign and the p string are both built from the same map, so every parameter must
            // be put before these calls; the map is cleared only after the URL exists.
            String sign = Function.getSign(act , param);
            String p     = Function.getP(param);
            String urlStr = Function.getHttpGetUrl(act, p, sign  );

            logE("LeshouIntentService", "urlStr = " + urlStr );
            param.clear();

            String[] result = HttpConnect.httpClientGet(urlStr);

            logE("LeshouIntentService", "result = " + Arrays.toString( result ) );

            Intent replyIntent =
                    new Intent("com.solritro.food.pages.LeshuaSetting.GET_CODE_ACTION" );

            // Success means result[0] is 1 and the body is not empty; the parsed state and mesg
            // then become the status and code value. Any other outcome sends status 0 with an
            // empty value, so the receiver gets a reply either way.
            if( Integer.valueOf(result[0]) == 1 && result[1].length() >0){
                Bundle resBundle = JsonParser.parseHttpRes(result[1]);
                replyIntent.putExtra("com.solritro.food.pages.LeshuaSetting.GET_CODE_STATUS", resBundle.getInt("state") );
                replyIntent.putExtra("com.solritro.food.pages.LeshuaSetting.CODE_VALUE" , resBundle.getString("mesg") );
                resBundle.clear();
            }else{
                replyIntent.putExtra("com.solritro.food.pages.LeshuaSetting.GET_CODE_STATUS", 0);
                replyIntent.putExtra("com.solritro.food.pages.LeshuaSetting.CODE_VALUE" , "" );

            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
        }
    }

    /**
     * Writes the URL and raw result to the log only when Ini.isTest is set.
     */
    private void logE(String tag, String log){
        if(Ini.isTest)
            Log.e(tag, log);
    }
}
