package common.util.text.log;

import com.pelvono.wivi.LogDatabase;

/**
 * Starts log and label texts as StringBuilders, and logs an exception's message as an error.
 */
public class LogText {
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder of(String text) {
        return new StringBuilder(text);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * Appends the exception's message to the text and queues it as an error under the tag.
     */
    public static void logError(Throwable e, StringBuilder text, String tag) {
        LogDatabase.error(tag, text.append(e.getMessage()).toString());
    }

    public static void errorLog(Throwable e, StringBuilder text, String tag) {
        logError(e, text, tag);
    }
}
