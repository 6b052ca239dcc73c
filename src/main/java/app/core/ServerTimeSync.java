/*
 * Tracks the newest server timestamp and how many seconds the local clock runs ahead of it.
 */
package app.core;

public class ServerTimeSync {
    private static long serverTimestamp = 0;
    private static long clockOffset = 0;

    public ServerTimeSync() {}

    public static boolean isClockOffsetFresh() {
        // Fresh means no sync yet, or a local clock 0 to 179 seconds ahead. For example, server
        // 1000 with local 1100 gives 100, which is fresh.
        return clockOffset < 60 * 3 && clockOffset >= 0 || serverTimestamp == 0;
    }

    public static void syncServerTime(long timestamp) {
        if (timestamp > serverTimestamp) {
            serverTimestamp = timestamp;
            long now = System.currentTimeMillis()/1000;
            clockOffset = now - serverTimestamp;
        }
    }
}
