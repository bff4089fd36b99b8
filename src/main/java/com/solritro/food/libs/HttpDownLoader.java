/*
 * Fetches a URL's body as a single String, or saves it to a file through FileUtils unless that
 * file already exists. download and getInputStreamFromURL both store the parsed URL in the url
 * field, which every call overwrites, so threads calling one instance share that field.
 */
package com.solritro.food.libs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownLoader {

    private URL url = null;

    /**
     * On any exception, including a bad URL, this prints the trace and returns whatever lines were
     * read so far, which may be an empty string. Line terminators are dropped.
     */
    public String download( String urlStr ){
        StringBuffer sb = new StringBuffer();
        BufferedReader buffer = null;
        try{
            this.url = new URL( urlStr );
            HttpURLConnection urlConn = (HttpURLConnection) this.url.openConnection();
            buffer = new BufferedReader( new InputStreamReader( urlConn.getInputStream() ) );
            String line = null;
            while ( ( line = buffer.readLine() ) != null) {
                sb.append( line );
            }
        }catch( Exception e ){
            e.printStackTrace();
        }finally{
            try {
                if ( buffer != null ){
                    buffer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Returns 1 when path + fileName already exists, 0 after a successful write, and -1 when the
     * write yields null or any exception occurs. The two parts are joined as-is, so path must end
     * with its own separator, as in "dir/" + "a.png".
     */
    public int downFile( String urlStr, String path, String fileName ){
        int result = -1;
        InputStream inputStream = null;
        try{
            FileUtils fileUtils = new FileUtils();
            if( fileUtils.isFileExist( path + fileName ) ){
                return 1;
            }else{
                inputStream = getInputStreamFromURL( urlStr );
                File resultFile = fileUtils.write2SDFromInput( path, fileName, inputStream );
                if( resultFile == null ){
                    return result;
                }
            }
        }catch( Exception e ){
            e.printStackTrace();
            return result;
        }finally{
            // This finally block also runs on the early returns, so the stream is closed on every
            // path that opened it.
            try {
                if ( inputStream != null ){
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns null after printing the trace when the URL is malformed or the connection fails.
     */
    public InputStream getInputStreamFromURL( String urlStr ){
        InputStream inputStream = null;
        try {
            this.url = new URL( urlStr );
            HttpURLConnection urlConn = (HttpURLConnection) this.url.openConnection();
            inputStream = urlConn.getInputStream();
        } catch ( MalformedURLException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        return inputStream;
    }
}
