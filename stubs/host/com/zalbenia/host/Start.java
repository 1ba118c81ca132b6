// The start (stubs/): runs MainActivity under Robolectric, its host here, against the version-server
// replacement with sample data, until the game's view is the content; prints what the app showed and
// what the engine got, then stops. Run by README's start command, not by the test command.
package com.zalbenia.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zalbenia.hztx.MainActivity;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        VersionServer server = VersionServer.sample(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        EgretGameEngine engine = EgretGameEngine.last;
        View shown = null;
        for (int i = 0; i < 1000 && (shown == null || shown != engine.game_engine_get_view()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (content.getChildAt(0) != shown) {
                shown = content.getChildAt(0);
                System.out.println("app shows: " + shown);
            }
            Thread.sleep(10);
        }
        server.stop();
        System.out.println("engine options: " + engine.options);
        System.out.println("engine view: " + engine.game_engine_get_view());
    }
}
