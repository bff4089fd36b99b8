/*
 * Builds Android Intents for common actions: opening a URL or a map location, dialing, texting,
 * sending mail or media, playing media and uninstalling a package. Each method only builds and
 * returns the Intent, and the caller must start it. Several methods use the "sms_body" extra, and
 * the mail variants wrap a SEND intent in a chooser titled "Choose Email Client".
 */
package com.solritro.food.libs;

import android.content.Intent;
import android.net.Uri;

public class IntentFunction {

    public static Intent webView( String pUrl ){
        Uri uri = Uri.parse( pUrl );
        return new Intent(Intent.ACTION_VIEW, uri);
    }
    /**
     * pXY is parsed as-is, so it must already carry its scheme, such as a geo: URI.
     */
    public static Intent mapView( String pXY ){
        Uri uri = Uri.parse( pXY );
        return new Intent(Intent.ACTION_VIEW, uri);
    }
    /**
     * ACTION_DIAL opens the dialer with the number filled in rather than placing the call.
     */
    public static Intent callPhone( String pTel ){
        Uri uri = Uri.parse( "tel:" + pTel );
        return new Intent(Intent.ACTION_DIAL, uri);
    }

    public static Intent sendSMS( String pBody ){
        // No data Uri is set, so the user chooses the recipient, and the type selects the
        // messaging app.
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.putExtra("sms_body", pBody);
        it.setType("vnd.android-dir/mms-sms");
        return it;
    }
    public static Intent sendMessage( String pPhone, String pBody ){
        // "smsto:" plus the number, as in "smsto:5550100", addresses the message to that number.
        Uri uri = Uri.parse( "smsto:" + pPhone );  
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);  
        it.putExtra( "sms_body", pBody );  
        return it;
    }
    public static Intent sendMedia( String pBody, String pStream ){
        // Attaches the media that pStream names, as a Uri parsed from the given String.
        Uri uri = Uri.parse( pStream );    
        Intent it = new Intent(Intent.ACTION_SEND);    
        it.putExtra( "sms_body", pBody );    
        it.putExtra( Intent.EXTRA_STREAM, uri );    
        // The type is always image/png, whatever pStream points to.
        it.setType( "image/png" );    
        return it;
    }
    public static Intent sendEmail( String pEmail ){
        Uri uri = Uri.parse( "mailto:" + pEmail );
        return new Intent( Intent.ACTION_SENDTO, uri );
    }
    /**
     * createChooser returns a new Intent that wraps this one, so the caller starts the chooser
     * rather than a default handler.
     */
    public static Intent sendEmail2( String pToEmail, String pBody ){
        Intent it = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL is given a String array holding the single recipient.
        it.putExtra(Intent.EXTRA_EMAIL, new String[]{ pToEmail });
        it.putExtra(Intent.EXTRA_TEXT, pBody);
        it.setType("text/plain");
        return Intent.createChooser(it, "Choose Email Client");
    }
    /**
     * pTos and pCcs each become a one-element array, so a string holding several addresses stays a
     * single entry. The type message/rfc822 steers the chooser toward mail apps.
     */
    public static Intent sendEmail3( String pTos, String pCcs, String pSubject, String pBody ){
        Intent it = new Intent(Intent.ACTION_SEND);
        it.putExtra(Intent.EXTRA_EMAIL, new String[]{ pTos } );
        it.putExtra(Intent.EXTRA_CC, new String[]{ pCcs } );
        it.putExtra(Intent.EXTRA_TEXT, pBody );
        it.putExtra(Intent.EXTRA_SUBJECT, pSubject );
        it.setType("message/rfc822");
        return Intent.createChooser(it, "Choose Email Client");
    }
    public static Intent sendEmail4( String pTos, String pCcs, String pSubject, String pBody, String pStream, String pType ){
        Intent it = new Intent(Intent.ACTION_SEND);
        it.putExtra(Intent.EXTRA_EMAIL, new String[]{ pTos } );
        it.putExtra(Intent.EXTRA_CC, new String[]{ pCcs } );
        it.putExtra(Intent.EXTRA_TEXT, pBody );
        it.putExtra(Intent.EXTRA_SUBJECT, pSubject );
        // The stream is put as a Uri parsed from the given String.
        it.putExtra(Intent.EXTRA_STREAM, Uri.parse( pStream ) );
        it.setType( pType );
        return Intent.createChooser(it, "Choose Email Client");
    }
    public static Intent playMedia(String pStream, String pType){
        Intent it=new Intent(Intent.ACTION_VIEW);
        Uri uri=Uri.parse( pStream );
        // setDataAndType sets both values at once, because calling setType alone would clear the
        // data Uri.
        it.setDataAndType(uri, pType);
        return it;
    }
    public static Intent uninstall( String pPackage ){
        // fromParts gives "package:" + pPackage, the form ACTION_DELETE uses to target an
        // installed app.
        Uri uri = Uri.fromParts("package", pPackage, null);
        return new Intent(Intent.ACTION_DELETE, uri);
    }
}
