/*
 * Parses JSON response text into Bundles with fixed keys. Each method puts default values first,
 * so every key is present even when parsing fails. Errors are printed and swallowed, so a returned
 * Bundle can hold a mix of parsed values and defaults.
 */
package com.solritro.food.libs;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * state comes from "state", else from "code", else it stays 0. If "mesg" is missing, the state
     * already read is kept and mesg stays empty, so {"code":5} gives state 5 and mesg "".
     */
    public static Bundle parseHttpRes( String pStr ){
        Bundle res = new Bundle();
        res.putInt( "state", 0 );
        res.putString( "mesg", "" );
        try {
            JSONObject obj = new JSONObject ( pStr );
            if( obj.has( "state" ) ){
                res.putInt( "state", obj.getInt( "state" ) );
            }else if( obj.has( "code" ) ){
                res.putInt( "state", obj.getInt( "code" ) );
            }
            res.putString( "mesg", obj.getString( "mesg" ) );
        } catch( JSONException e ){
            e.printStackTrace();
        }
        return res;
    }

    public static Bundle parseHttpCount( String pStr ){
        Bundle res = new Bundle();
        res.putInt( "state", 0 );
        res.putString( "mesg", "" );
        // "id" is put as 0 and is not read from the JSON.
        res.putInt( "id", 0 );
        try {
            JSONObject obj = new JSONObject ( pStr );
            res.putInt( "state", obj.getInt( "state" ) );
            res.putString( "mesg", obj.getString( "mesg" ) );
        } catch( JSONException e ){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * "mesg" holds a second JSON document as a string, and it is parsed again to get the order
     * fields. The fields are filled in order, so if one is missing, those before it keep their
     * parsed values and those after it keep their defaults.
     */
    public static Bundle parsePayOrderRes( String pStr ){
        Bundle res = new Bundle();
        res.putInt( "state", 0 );
        res.putString( "mach_id", "" );
        res.putString( "mach_order_id", "" );
        res.putString( "order_id", "" );
        res.putString( "attach", "" );
        res.putInt( "transfer_amount", 0 );
        res.putInt( "amount", 0 );
        res.putInt( "pay_amount", 0 );
        res.putString( "result", "" );

        try {
            JSONObject obj = new JSONObject ( pStr );
            res.putInt( "state", obj.getInt( "state" ) );
            String mesg = obj.getString( "mesg" );
            JSONObject mesgObj = new JSONObject ( mesg );
            res.putString( "mach_id", mesgObj.getString( "mach_id" ) );
            res.putString( "mach_order_id", mesgObj.getString( "mach_order_id" ) );
            res.putString( "order_id", mesgObj.getString( "order_id" ) );
            res.putString( "attach", mesgObj.getString( "attach" ) );
            res.putInt( "transfer_amount", mesgObj.getInt( "transfer_amount" ) );
            res.putInt( "amount", mesgObj.getInt( "amount" ) );
            res.putInt( "pay_amount", mesgObj.getInt( "pay_amount" ) );
            // result is read as an int and stored as its decimal string, so 1 becomes "1".
            res.putString( "result", "" + mesgObj.getInt( "result" ) );
        } catch( JSONException e ){
            e.printStackTrace();
        }
        return res;
    }
}
