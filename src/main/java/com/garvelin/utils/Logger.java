/*
 * Wraps Android logging. Each d, i, w and e call stores its message in an in-memory ring of the 40
 * most recent entries. Messages reach the Android log only at WARN or above, or at any level when
 * the application reports debug mode. Tags come from a string or from an object's simple class
 * name, and a null tag is replaced by betterTag. logException and analyseException skip the ring
 * and report to the application's analytics hook. readLoggerSettings loads the three public flags
 * from DeviceStore, and other code reads them to gate extra output, as downloadFile does with
 * DETAILED_FRAMEWORK.
 */
package com.garvelin.utils;

import android.util.Log;

import com.garvelin.interfaces.BubblyApplication;

public class Logger
{
    public static boolean DETAILED_FRAMEWORK = false;
    public static boolean NETWORK_DATA = false;
    public static boolean JSON = false;
    private static LogBuffer buffer = new LogBuffer( 40 );
    private static BubblyApplication application;
    
    public static void readLoggerSettings () {
        DETAILED_FRAMEWORK = DeviceStore.isDetailedLogging();
        NETWORK_DATA = DeviceStore.isNetworkDataLogged();
        JSON = DeviceStore.isJSONLogged();
    }

    public static void setApplicationContext(BubblyApplication application) {
        Logger.application = application;
    }

    private static String betterTag(String tag) {
        String bestTag = tag;
        // A null tag becomes "application" once setApplicationContext has stored an application,
        // and "unknown" otherwise.
        if (bestTag == null) {
            bestTag = "unknown";
            if (application != null) {
                bestTag = "application";
            }
        }
        return bestTag;
    }
    
    public static void d(Object o, String msg)
    {
        d(o == null ? null : o.getClass().getSimpleName(), msg);
    }

    public static void d(String tag, String msg)
    {
        process(Log.DEBUG, tag, msg);
    }

    public static void i(Object o, String msg)
    {
        i(o == null ? null : o.getClass().getSimpleName(), msg);
    }

    public static void i(String tag, String msg)
    {
        process(Log.INFO, tag, msg);
    }

    public static void w(Object o, String msg) {
        w(o == null? null : o.getClass().getSimpleName(), msg);
    }

    public static void w(String tag, String msg)
    {
        process(Log.WARN, tag, msg);
    }
    
    public static void e(Object o, String msg)
    {
        e(o == null? null : o.getClass().getSimpleName(), msg);
    }

    public static void e(String tag, String msg)
    {
        process(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Exception e) {
        process(Log.ERROR, tag, msg + "\n" + android.util.Log.getStackTraceString(e));
    }

    private static void process(int priority, String tag, String msg) {
        String bestTag = betterTag(tag);
        buffer.add(priority, bestTag, msg);
        // Below WARN, BubblyApplication.getInstance() is dereferenced, so it must be available
        // whenever debug or info messages are logged.
        if (priority >= Log.WARN || BubblyApplication.getInstance().isDebug()) {
            Log.println(priority, bestTag, msg);
        }
    }

    public static LogMessage[] getLogBuffer() {
        return buffer.get();
    }
    
    public static void logException( Throwable e )
    {
        if (e != null) {
            String msg = e.toString();
            String tag = betterTag(null);
            // Prints the message with its stack trace, but this entry is not added to the ring
            // buffer.
            Log.e(tag, msg, e);
            BubblyApplication.getInstance().logAnalyticEvent(tag, msg, e);
        }
    }
    
    public static void analyseException(Throwable e) {
        if (e != null) {
            BubblyApplication.getInstance().logAnalyticEvent(betterTag(null), e.toString(), e);
        }
    }

    public static class LogMessage {
        /**
         * Indexed by the android.util.Log priority constants, so valid indices run from 0 to 6:
         * VERBOSE shows as "?" and DEBUG through ERROR as D, I, W and E.
         */
        private static final String TYPE[] = {"?", "?", "?", "D", "I", "W", "E"};

        private int priority;
        private String tag, message;

        LogMessage(int priority, String tag, String message) {
            this.priority = priority;
            this.tag = tag;
            this.message = message;
        }

        public int getPriority() {
            return priority;
        }

        public String getMessage() {
            return message;
        }

        public String getTag() {
            return tag;
        }

        public String toString() {
            return "LogMessage "+TYPE[priority]+"/"+tag+": "+message;
        }
    }

    /**
     * A ring buffer in which index marks the newest slot; add advances index before storing, so
     * the first message lands in slot 1.
     */
    static class LogBuffer {
        LogMessage[] messages;
        int index = 0;

        LogBuffer(int size) {
            this.messages = new LogMessage[size];
        }

        void add(int priority, String tag, String message) {
            add(new LogMessage(priority, tag, message));
        }

        synchronized void add(LogMessage lm) {
            // With 40 slots, the 40th add wraps index to 0, and the 41st gives 41 % 40 = 1,
            // overwriting the oldest message.
            index = (index + 1) % this.messages.length;
            this.messages[index] = lm;
        }

        /**
         * Returns a copy ordered oldest to newest, starting at the slot after index; after only 3
         * adds, the first 37 entries are null and slots 1 to 3 come last.
         */
        synchronized LogMessage[] get() {
            LogMessage[] result = new LogMessage[this.messages.length];
            for (int i = 0; i < this.messages.length; i++) {
                result[i] = this.messages[(index+i+1) % this.messages.length];
            }
            return result;
        }
    }
}
