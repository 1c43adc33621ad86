package cn.com.priberix.haijiyunci;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** The app as the game runs it: AppActivity started, and what it logs. */
public final class RunningApp {
    public static AppActivity start() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** What a tag logged, in order. */
    public static String[] logs(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        String[] messages = new String[items.size()];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = items.get(i).msg;
        }
        return messages;
    }

    /** The scripts that the engine was asked to evaluate, in order. */
    public static String[] scripts() {
        return logs("Cocos2dxJavascriptJavaBridge");
    }

    public static String lastScript() {
        String[] scripts = scripts();
        return scripts.length == 0 ? null : scripts[scripts.length - 1];
    }
}
