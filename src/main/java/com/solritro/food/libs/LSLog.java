/*
 * Buffers log text and writes it through a CreateCacheFile, under a folder named from the current
 * year, month and week of month. getInstance keeps one shared LSLog and resets its path when the
 * date part changes, so later writes go to a new folder. Callers append lines, and the first line
 * of each batch starts a timestamped header. doWrite then adds a footer, hands the text to the
 * file and empties the buffer. destroy drops the shared instance, so the next getInstance builds a
 * new one.
 */
package com.solritro.food.libs;

import java.util.Calendar;

public class LSLog {

    public static final String mBasePath = ".log";
    /**
     * This field is static but every constructor call assigns it, so creating another LSLog
     * replaces the file that all instances write to.
     */
    private static CreateCacheFile mCCFile;
    private static LSLog mInstance;
    private String mExpandPath = "";
    private static String mYearMonth;
    private static String mWeekOfMonth;
    private StringBuffer mContentBuffer;

    public LSLog(){
        mCCFile = new CreateCacheFile( "Solritro.txt" );
        setLogPath( "" );
    }

    /**
     * Recomputes the year-month and the week on every call. Month 3 is padded to "03", so a call
     * in week 2 of March sets mYearMonth to the year followed by "03" and sets mWeekOfMonth to
     * "2".
     */
    public static LSLog getInstance(){
        Calendar cal = Calendar.getInstance();
        int year = cal.get( Calendar.YEAR );
        int month = cal.get( Calendar.MONTH ) + 1;
        String m = ( month < 10 ? "0" : "" ) + month;
        String weekOfMonth = "" + cal.get( Calendar.WEEK_OF_MONTH );

        Boolean dateChange = false;
        // A change in either the month or the week sets dateChange. That flag resets only an
        // existing instance, because a new instance sets its path in its constructor.
        if( mYearMonth == null || !mYearMonth.equals( year + m ) ){
            mYearMonth = year + m;
            dateChange = true;
        }
        if( mWeekOfMonth == null || !mWeekOfMonth.equals( weekOfMonth ) ){
            mWeekOfMonth = weekOfMonth;
            dateChange = true;
        }

        if( mInstance == null ){
            mInstance = new LSLog();
        }else if( dateChange ){
            mInstance.setLogPath( "" );
        }

        return mInstance;
    }

    public String getDateString(){
        return mYearMonth + "(" + mWeekOfMonth + ")";
    }

    public void setLogPath( String path ){
        if( mCCFile != null && path != null ){
            // Builds ".log/" + getDateString(), and adds "/" + the trimmed path when it is not
            // blank, as in ".log/<yearmonth>(2)/orders". A null path or a null file leaves
            // everything unchanged.
            if( path.trim().equals( "" ) ){
                mExpandPath = "";
            }else{
                mExpandPath = path.trim();
            }
             String s = ( mExpandPath == null ||  mExpandPath.equals( "" ) ) ? ( mBasePath + "/" + getDateString() ) : ( mBasePath + "/" + getDateString() + "/" + mExpandPath );
            mCCFile.setExpandPath( s );
        }
    }

    public void setLogFileName( String name ){
        if( mCCFile != null && name != null && !name.trim().equals( "" ) ){
            // A name without a dot gets ".txt", so "run" becomes "run.txt". A dotted name with a
            // slash keeps only the part after the last slash, so "a/b.log" becomes "b.log", and
            // the name is ignored if nothing follows that slash.
            if( name.indexOf(".") < 0 ){
                mCCFile.setFileName( name.trim() + ".txt" );
            }else if( name.indexOf("/") >= 0 ){
                String s = name.trim();
                int index = s.lastIndexOf("/");
                if( s.length() > ( index + 1 ) ){
                    mCCFile.setFileName( s.substring( index + 1 ) );
                }
            }else{
                mCCFile.setFileName( name.trim() );
            }
        }
    }

    public void setLogPathFileName( String name ){
        // The name must contain a dot. "x/y/z.txt" sets the file to "z.txt" and the path to "x/y".
        // For "/z.txt" the slash is at index 0, so only the file is set and the path stays as it
        // was. A name without a slash also resets the path to the date folder alone.
        if( mCCFile != null && name != null && name.indexOf(".") >= 0 ){
            if( name.indexOf("/") >= 0 ){
                String s = name.trim();
                int index = s.lastIndexOf("/");
                if( s.length() > ( index + 1 ) ){
                    this.setLogFileName( s.substring( index + 1 ) );
                }
                if( index > 0 ){
                    this.setLogPath( s.substring( 0, index ) );
                }
            }else{
                this.setLogFileName( name );
                this.setLogPath( "" );
            }
        }
    }

    public void append( String data ){
        if( mContentBuffer == null ){
            mContentBuffer = new StringBuffer();
        }

        // The header and its timestamp are added only when the buffer is empty, so they mark the
        // start of each batch between writes. Null or empty data adds just the header.
        if( mContentBuffer.length() == 0 ){
            mContentBuffer.append( "\r\n\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\" );
            mContentBuffer.append( " " + LSLog.getDateTime() + " " );
            mContentBuffer.append( "////////////////////////\r\n" );
        }
        if( data != null && !data.equals( "" ) ){
            mContentBuffer.append( data + "\r\n" );
        }
    }

    public void clear(){
        if( mContentBuffer != null ){
            mContentBuffer.setLength( 0 );
        }
    }

    public Boolean doWrite(){
        // The footer is appended even when only the header is buffered. The buffer is cleared
        // whether or not addData reports success, so text that failed to write is not retried.
        // Returns false when there is no file.
        if( mContentBuffer != null ){
            mContentBuffer.append( "\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\" );
            mContentBuffer.append( " " + LSLog.getDateTime() + " " );
            mContentBuffer.append( "////////////////////////\r\n\r\n" );
        }
        String s = mContentBuffer != null ? mContentBuffer.toString() : "";
        Boolean dowrite = false;
        if( mCCFile != null ){
            dowrite = mCCFile.addData( s );
        }
        this.clear();
        return dowrite;
    }

    public void destroy(){
        mInstance = null;
        mCCFile = null;
        mExpandPath = "";
        this.clear();
        mContentBuffer = null;
        // Nulling the date fields makes the next getInstance treat the date as changed.
        mYearMonth = null;
        mWeekOfMonth = null;
    }

    public static String getDateTime(){
        Calendar c = Calendar.getInstance();
        int year = c.get( Calendar.YEAR );
        int month = c.get( Calendar.MONTH ) + 1;
        // Pads each field to two digits, so 9:05:07 becomes "09:05:07" and the result reads
        // yyyy-MM-dd HH:mm:ss in 24-hour time.
        String m = ( month < 10 ? "0" : "" ) + month;
        int day = c.get(Calendar.DAY_OF_MONTH);
        String d = ( day < 10 ? "0" : "" ) + day;
        int hour = c.get( Calendar.HOUR_OF_DAY );
        String h = ( hour < 10 ? "0" : "" ) + hour;
        int minute = c.get( Calendar.MINUTE );
        String min = ( minute < 10 ? "0" : "" ) + minute;
        int second = c.get( Calendar.SECOND );
        String s = ( second < 10 ? "0" : "" ) + second;
        return year +"-" + m +"-" + d +" " + h +":" + min +":" + s;
    }
}
