/*
 * Performs HTTP GET and POST requests in two ways, through HttpURLConnection and through the
 * Apache HttpClient, and returns each response as a two-element String array. Index 0 holds "1" on
 * success or "0" on failure. Index 1 holds the response body or an error message, and is never
 * null because each worker replaces a null message with an empty string. The public overloads only
 * fill in default timeouts of 60*1000 ms, one minute, and delegate to a private worker. The
 * HttpClient workers get a fresh client from getHttpClient on every call.
 */
package com.solritro.food.libs;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpConnect {

    //* UrlConnect *//
    public static String[] urlConnectGet(String pUrl){
        // Both timeouts default to 60000 ms. The two-argument overload below takes the read
        // timeout as its second argument, not the connect timeout.
        return connectGet( pUrl, 60*1000, 60*1000 );
    }
    public static String[] urlConnectGet(String pUrl, int pReadTime){
        return connectGet( pUrl, pReadTime, 60*1000 );
    }
    public static String[] urlConnectGet(String pUrl, int pReadTime, int pConnTime){
        return connectGet( pUrl, pReadTime, pConnTime );
    }
    /**
     * Any IOException from opening, connecting or reading is rethrown as MalformedURLException, so
     * the single outer catch marks the result as failed. For an error status such as 404,
     * getInputStream throws, so no body is returned.
     */
    private static String[] connectGet(String pUrl, int pReadTime, int pConnTime){
        // Each call builds its own result array.
        String [] result = new String[]{"1", ""};
        URL url;
        try {
            url = new URL( pUrl );
            try {
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setReadTimeout( pReadTime );//(milliseconds)
                urlConn.setConnectTimeout( pConnTime );//(milliseconds)
                urlConn.setDoInput( true );
                urlConn.setUseCaches( false );
                urlConn.connect();

                // The reader uses the platform default charset, while the POST path reads as
                // UTF-8.
                InputStreamReader in = new InputStreamReader( urlConn.getInputStream() );
                BufferedReader buffer = new BufferedReader( in );
                String inputLine = null;
                String resultData = "";
                // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
                while (( inputLine = buffer.readLine() ) != null) {
                    resultData += inputLine;
                }
                result[1] = resultData;
                in.close();
                buffer.close();
                urlConn.disconnect();
            } catch ( IOException e ) {
                e.printStackTrace();
                throw new MalformedURLException( e.getMessage() );
            }
        } catch ( MalformedURLException e ) {
            e.printStackTrace();
            result[0] = "0";
            result[1] = e.getMessage();
        }
        // An exception with no message leaves index 1 null, and this check turns it back into an
        // empty string.
        if ( result[1] == null ){
            result[1] = "";
        }
        return result;
    }
    public static String[] urlConnectPost(String pUrl, String pContent){
        return connectPost( pUrl, pContent, 60*1000, 60*1000 );
    }
    public static String[] urlConnectPost(String pUrl, String pContent, int pReadTime){
        return connectPost( pUrl, pContent, pReadTime, 60*1000 );
    }
    public static String[] urlConnectPost(String pUrl, String pContent, int pReadTime, int pConnTime){
        return connectPost( pUrl, pContent, pReadTime, pConnTime );
    }
    /**
     * Follows the same result rules as connectGet. The body is sent as form-encoded data and the
     * reply is read as UTF-8.
     */
    private static String[] connectPost(String pUrl, String pContent, int pReadTime, int pConnTime){
        // Each call builds its own result array.
        String [] result = new String[]{"1", ""};
        URL url;
        try {
            url = new URL( pUrl );
            try {
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setReadTimeout( pReadTime );//(milliseconds)
                urlConn.setConnectTimeout( pConnTime );//(milliseconds)
                urlConn.setDoInput( true );

                urlConn.setDoOutput( true );
                urlConn.setRequestMethod( "POST" );
                urlConn.setUseCaches( false );
                urlConn.setInstanceFollowRedirects( true );
                urlConn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );

                urlConn.connect();
                // The body must be fully written before getInputStream is called, because reading
                // the response completes the request.
                DataOutputStream out = new DataOutputStream( urlConn.getOutputStream() );
                // writeBytes keeps only the low eight bits of each char, so only ASCII content,
                // such as already URL-encoded form data, is sent unchanged.
                out.writeBytes( pContent );
                out.flush();
                out.close();

                InputStreamReader in = new InputStreamReader( urlConn.getInputStream(), "UTF-8" );
                BufferedReader buffer = new BufferedReader( in );
                String inputLine = null;
                String resultData = "";
                while (( inputLine = buffer.readLine() ) != null) {
                    resultData += inputLine;
                }
                result[1] = resultData;
                in.close();
                buffer.close();
                urlConn.disconnect();
            } catch ( IOException e ) {
                e.printStackTrace();
                throw new MalformedURLException( e.getMessage() );
            }
        } catch ( MalformedURLException e ) {
            e.printStackTrace();
            result[0] = "0";
            result[1] = e.getMessage();
        }
        if ( result[1] == null ){
            result[1] = "";
        }
        return result;
    }

    //* httpClient *//
    private static HttpClient getHttpClient(int pConnTime, int pSoTime){
        // Sets the connection timeout and the socket read timeout (SO_TIMEOUT), both in
        // milliseconds, on a new client built for this one request.
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout( httpParams, pConnTime );//(milliseconds)
        HttpConnectionParams.setSoTimeout( httpParams, pSoTime );//(milliseconds)
        return new DefaultHttpClient( httpParams );
    }
    public static String[] httpClientGet(String pUrl){
        return clientGet( pUrl, 60*1000, 60*1000 );
    }
    /**
     * Here the second argument is the connect timeout, which is the opposite of urlConnectGet's
     * two-argument overload.
     */
    public static String[] httpClientGet(String pUrl, int pConnTime){
        return clientGet( pUrl, pConnTime, 60*1000 );
    }
    public static String[] httpClientGet(String pUrl, int pConnTime, int pSoTime){
        return clientGet( pUrl, pConnTime, pSoTime );
    }
    private static String[] clientGet(String pUrl, int pConnTime, int pSoTime){
        String[] result = new String[]{"1", ""};
        HttpGet httpRequest = new HttpGet( pUrl );
        HttpClient httpclient= getHttpClient( pConnTime, pSoTime );
        try{
            HttpResponse httpResponse = httpclient.execute( httpRequest );
            // Only status 200 counts as success. Any other status, even 201 or 204, gives "0" and
            // a fixed failure message instead of the body.
            if( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
                // EntityUtils.toString decodes with the charset from the response Content-Type,
                // and falls back to ISO-8859-1 when none is given.
                result[1] = EntityUtils.toString( httpResponse.getEntity() );
            }else{
                result[0] = "0";
                result[1] = "请求失败";
            }
        }catch( ClientProtocolException e ){
            e.printStackTrace();
            result[0] = "0";
            result[1] = e.getMessage();
        }catch( IOException e ){
            e.printStackTrace();
            result[0] = "0";
            result[1] = e.getMessage();
        }
        if ( result[1] == null ){
            result[1] = "";
        }
        return result;
    }
    public static String[] httpClientPost(String pUrl, List<NameValuePair> pContent){
        return clientPost( pUrl, pContent, 60*1000, 60*1000 );
    }
    public static String[] httpClientPost(String pUrl, List<NameValuePair> pContent, int pConnTime){
        return clientPost( pUrl, pContent, pConnTime, 60*1000 );
    }
    public static String[] httpClientPost(String pUrl, List<NameValuePair> pContent, int pConnTime, int pSoTime){
        return clientPost( pUrl, pContent, pConnTime, pSoTime );
    }
    private static String[] clientPost(String pUrl, List<NameValuePair> pContent, int pConnTime, int pSoTime){
        String [] result = new String[]{"1", ""};
        HttpPost httpRequest = new HttpPost( pUrl );
        try {
            // Encoding the pairs as UTF-8 form data can throw UnsupportedEncodingException, which
            // lands in the outer catch.
            httpRequest.setEntity( new UrlEncodedFormEntity( pContent, "UTF-8" ) );
            HttpClient httpclient= getHttpClient(pConnTime, pSoTime);
            try {
                HttpResponse httpResponse = httpclient.execute( httpRequest );
                if( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ){
                    result[1] = EntityUtils.toString( httpResponse.getEntity() );
                }else{
                    result[0] = "0";
                    result[1] = "请求失败";
                }
            } catch (ClientProtocolException e) {
                // Protocol and network errors are rethrown as UnsupportedEncodingException, so the
                // one outer handler records the failure and its message.
                e.printStackTrace();
                throw new UnsupportedEncodingException( e.getMessage() );
            } catch (IOException e) {
                e.printStackTrace();
                throw new UnsupportedEncodingException( e.getMessage() );
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result[0] = "0";
            result[1] = e.getMessage();
        }
        if ( result[1] == null ){
            result[1] = "";
        }
        return result;
    }
}
