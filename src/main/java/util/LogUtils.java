/*
 * Small string helpers for log and error messages.
 */
package util;

public final class LogUtils {
    public static String concat(String text, Object value) {
        return text + value;
    }
}
