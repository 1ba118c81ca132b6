package com.zalbenia.hztx;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.zalbenia.host.VersionServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService background = new PausedExecutorService();
    private VersionServer server;
    private EgretGameEngine engine;

    @Before
    public void serve() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = VersionServer.sample(app);
        if (User.getInstance().isLogin(null)) {
            User.getInstance().logout(null);
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        engine = EgretGameEngine.last;
        return controller;
    }

    // runs the background tasks and the main looper until both are idle
    private void settle() {
        do {
            shadowOf(getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    private MainActivity launch() {
        MainActivity activity = start().get();
        settle();
        return activity;
    }

    private static View content(MainActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String lastToGame() {
        return engine.toGame.get(engine.toGame.size() - 1);
    }

    @Test
    public void hotUpdateExtractsTheCodeAndRunsTheGame() {
        MainActivity activity = start().get();
        background.runAll();
        shadowOf(getMainLooper()).idle();
        ProgressBar bar = activity.findViewById(R.id.bar);
        settle();

        assertEquals(100, bar.getProgress());
        assertTrue(new File(activity.getFilesDir(), "egret/local/game/main.min.js").isFile());
        assertEquals("", engine.options.get("egret.runtime.loaderUrl"));
        assertEquals(server.url + "update/", engine.options.get("egret.runtime.updateUrl"));
        assertSame(engine.game_engine_get_view(), content(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
