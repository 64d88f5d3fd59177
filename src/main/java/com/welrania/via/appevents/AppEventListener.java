/*
 * Callback that receives application events through one handler method.
 */
package com.welrania.via.appevents;

public interface AppEventListener {

    void handleAppEvent (AppEvent event);
}
