// Stand-in for the Flutter engine: a tiny logger used by the stand-in classes. It writes to
// android.util.Log and falls back to System.err where the Android runtime is missing (a plain JVM).
package io.flutter;

public final class Log {
    private Log() {}

    public static void w(String tag, String message) {
        try {
            android.util.Log.w(tag, message);
        } catch (Throwable noAndroid) {
            System.err.println("W/" + tag + ": " + message);
        }
    }

    public static void e(String tag, String message, Throwable error) {
        try {
            android.util.Log.e(tag, message, error);
        } catch (Throwable noAndroid) {
            System.err.println("E/" + tag + ": " + message);
            if (error != null) {
                error.printStackTrace();
            }
        }
    }
}
