/*
 * The handler is bound to the main looper when the class loads, so sendMessage may be called from
 * any thread and returns at once, while execute runs later on the main thread.
 */
package io.dcloud.common.adapter.util;

import android.os.Handler;
import android.os.Looper;

/** Runs messages on the main thread. */
public class MessageHandler {
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public interface IMessages {
        void execute(Object obj);
    }

    /** Posts msg.execute(obj) to the main thread. */
    public static void sendMessage(final IMessages msg, final Object obj) {
        sHandler.post(() -> msg.execute(obj));
    }
}
