// Stand-in for the UMeng analytics SDK: keeps the events instead of sending them.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {

    /**
     * Every event given to onEvent, in order, as "event=value".
     */
    public static final List<String> events = new ArrayList<>();

    public static void onEvent(Context context, String event, String value) {
        events.add(event + "=" + value);
    }
}
