// Stand-in for the game runtime (stubs/, no renderer or script engine): it keeps what the app hands it,
// shows a plain view, and lets a test or the launcher play the game's side.
package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EgretGameEngine {
    // the engine the app made last
    public static EgretGameEngine last;

    public HashMap<String, Object> options;
    public View loadingView;
    // what callEgretInterface handed to the game, as "name message"
    public final List<String> toGame = new ArrayList<String>();
    public int pauses, resumes, stops;
    private final HashMap<String, Object> interfaces = new HashMap<String, Object>();
    private View view;

    public EgretGameEngine() {
        last = this;
    }

    public void game_engine_set_options(HashMap<String, Object> options) {
        this.options = options;
    }

    public void game_engine_set_loading_view(View loadingView) {
        this.loadingView = loadingView;
    }

    public void setRuntimeInterface(String name, Object runtimeInterface) {
        interfaces.put(name, runtimeInterface);
    }

    public void game_engine_init(Context context) {
        view = new View(context);
    }

    public View game_engine_get_view() {
        return view;
    }

    public void callEgretInterface(String name, String message) {
        toGame.add(name + " " + message);
    }

    public void game_engine_onPause() { pauses++; }
    public void game_engine_onResume() { resumes++; }
    public void game_engine_onStop() { stops++; }

    // the game's script calls the interface registered under this name
    public void callInterface(String name, String message) throws Exception {
        Object runtimeInterface = interfaces.get(name);
        Method callback = runtimeInterface.getClass().getMethod("callback", String.class);
        callback.setAccessible(true);
        callback.invoke(runtimeInterface, message);
    }
}
