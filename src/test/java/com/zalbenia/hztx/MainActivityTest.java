/*
 * Robolectric tests that drive MainActivity through start-up, hot update, the upgrade prompt, the
 * engine's interface calls and the lifecycle, against a local VersionServer and the SDK
 * singletons. Before each test, AsyncTasks are routed onto a paused executor, so background work
 * runs only when a test calls background.runAll or settle, and main-thread callbacks only when the
 * main looper is idled. start records the engine the new activity built, and replies to the game
 * are read back in order from engine.toGame.
 */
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
    /**
     * Reassigned by start, so after each launch it is the newest activity's engine.
     */
    private EgretGameEngine engine;

    @Before
    public void serve() throws Exception {
        // Must come before any activity is built so its tasks queue here instead of running.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Fresh temp folder with game.zip and version 1.0 info pointing at it.
        server = VersionServer.sample(app);
        // The User singleton keeps its account across tests, so a leftover sign-in is cleared to
        // make each Login check start signed out.
        if (User.getInstance().isLogin(null)) {
            User.getInstance().logout(null);
        }
    }

    @After
    public void stop() {
        // The port comes from version_info_url and is the same in every test, so it must be freed
        // for the next server.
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

    /**
     * The first child of the content frame, i.e. what the activity last set as its content.
     */
    private static View content(MainActivity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * toGame lists the messages sent to the game in order; an empty list makes get(-1) throw.
     */
    private String lastToGame() {
        return engine.toGame.get(engine.toGame.size() - 1);
    }

    @Test
    public void hotUpdateExtractsTheCodeAndRunsTheGame() {
        MainActivity activity = start().get();
        // One background round and one idle get the first task's result to the main thread, so the
        // progress bar is looked up before the download has run.
        background.runAll();
        shadowOf(getMainLooper()).idle();
        ProgressBar bar = activity.findViewById(R.id.bar);
        settle();

        // 100 shows the last progress came from the download with a known length.
        assertEquals(100, bar.getProgress());
        // The extracted code is expected under the game id local.
        assertTrue(new File(activity.getFilesDir(), "egret/local/game/main.min.js").isFile());
        assertEquals("", engine.options.get("egret.runtime.loaderUrl"));
        assertEquals(server.url + "update/", engine.options.get("egret.runtime.updateUrl"));
        assertSame(engine.game_engine_get_view(), content(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void versionCheckWithoutAFullAnswerRunsTheBundledZip() throws Exception {
        // With no channel file, the POST gets a 200 with an empty body.
        server.versionInfo(null, null);
        MainActivity activity = launch();
        assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).get(0).msg.contains("初始化成功"));
        assertEquals("game_code_0123456789.zip", engine.options.get("egret.runtime.loaderUrl"));
        assertSame(engine.game_engine_get_view(), content(activity));

        // A partial answer: version 2.0 and an empty codeUrl, with no update URLs; the game must
        // still run and, per the last assert, no upgrade dialog appears.
        FileOutputStream out = new FileOutputStream(new File(server.folder, app.getString(R.string.channel) + ".json"));
        out.write("{\"apkVersionName\":\"2.0\",\"codeUrl\":\"\"}".getBytes("UTF-8"));
        out.close();
        activity = launch();
        assertSame(engine.game_engine_get_view(), content(activity));

        // With the server down the version request fails and the bundled zip must be used.
        server.stop();
        activity = launch();
        assertEquals("game_code_0123456789.zip", engine.options.get("egret.runtime.loaderUrl"));
        assertSame(engine.game_engine_get_view(), content(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutNewCodeTheBundledZipRuns() throws Exception {
        // An empty codeUrl is the no-new-code case.
        server.versionInfo("1.0", "");
        launch();
        assertEquals("game_code_0123456789.zip", engine.options.get("egret.runtime.loaderUrl"));

        // missing.zip gets a 404, so the download throws and HotUpdate falls back.
        server.versionInfo("1.0", server.url + "missing.zip");
        MainActivity activity = launch();
        assertEquals("game_code_0123456789.zip", engine.options.get("egret.runtime.loaderUrl"));
        assertSame(engine.game_engine_get_view(), content(activity));
    }

    @Test
    public void aNewApkVersionOffersTheUpgrade() throws Exception {
        server.versionInfo("2.0", "");
        // The activity is destroyed before the version answer arrives, and no upgrade dialog may
        // appear for it.
        start().pause().stop().destroy();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本升级", shadowOf(dialog).getTitle());
        assertEquals("新版本", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // The accepted upgrade stores the DownloadManager id in shared preferences; -1 means none
        // was stored.
        long id = app.getSharedPreferences(app.getString(R.string.shared_preference_name), 0)
                .getLong(app.getString(R.string.download_manager_reference), -1);
        DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
        assertEquals(server.url + "update.apk", shadowOf(request).getUri().toString());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "hztx/update.apk").getPath(),
                shadowOf(request).getDestination().getPath());

        launch();
        // Declining the upgrade only shows a toast that it will be retried next start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("下次启动将再次尝试更新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getChannelAnswersChannelAndType() throws Exception {
        launch();
        engine.callInterface("GetChannel", "");
        // The reply is the channel resource and the SDK channel type joined by an underscore; the
        // stub type is 0.
        assertEquals("getChannelCallback " + app.getString(R.string.channel) + "_" + Extend.getInstance().getChannelType(), lastToGame());
    }

    @Test
    public void loginSignsInOnceAndAnswersTheAccount() throws Exception {
        launch();
        engine.callInterface("Login", "");
        // The reply is loginCallback followed by a JSON account, so the prefix is cut before
        // parsing.
        JSONObject account = new JSONObject(lastToGame().substring("loginCallback ".length()));
        assertFalse(account.getBoolean("error"));
        assertTrue(account.has("channelUserId") && account.has("channelUserName") && account.has("token"));

        engine.callInterface("Login", "");
        // The stub makes a new account and random token on every login, so an identical reply
        // shows no second SDK login happened.
        assertEquals(engine.toGame.get(0), lastToGame());
    }

    @Test
    public void logoutSignsOutAndTheNextLoginAsksTheSdk() throws Exception {
        launch();
        engine.callInterface("Login", "");
        engine.callInterface("Logout", "");
        // The logout reply carries the literal null.
        assertEquals("logoutCallback null", lastToGame());
        assertFalse(User.getInstance().isLogin(null));
        engine.callInterface("Login", "");
        // The second sign-in gets account local2 and a new token from the stub, so its reply
        // differs.
        assertNotEquals(engine.toGame.get(0), lastToGame());
    }

    @Test
    public void updateRoleInfoReachesTheSdkUnlessAFieldIsMissing() throws Exception {
        launch();
        // org.json accepts these unquoted keys and single-quoted strings; create:true is expected
        // to reach User.createRole.
        JSONObject role = new JSONObject("{serverId:'s1',serverName:'一区',roleName:'侠客',roleId:'r1',playerBalance:'10',"
                + "playerVipLevel:'2',roleLevel:'30',createTime:'1700000000',roleSex:'0',rolePower:'999',create:true}");
        engine.callInterface("UpdateRoleInfo", role.toString());
        GameRoleInfo info = User.getInstance().gameRoleInfo;
        assertEquals("s1", info.serverID);
        assertEquals("侠客", info.gameRoleName);
        assertEquals("999", info.gameRolePower);
        assertTrue(User.getInstance().createRole);

        // Cleared so that a skipped SDK call shows up as null.
        User.getInstance().gameRoleInfo = null;
        role.remove("rolePower");
        engine.callInterface("UpdateRoleInfo", role.toString());
        assertNull(User.getInstance().gameRoleInfo);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(MainActivity.TAG);
        // getString on the missing key throws JSONException, whose message is logged, and the
        // whole update is dropped.
        assertEquals("No value for rolePower", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void payAnswersWhatBillingSays() throws Exception {
        launch();
        String order = "{cpOrderId:'o1',goodsName:'元宝',count:60,amount:6,goodsId:'g1'}";
        engine.callInterface("Pay", order);
        // The stub Payment fails unless setPaying(true), so the first reply has error true.
        assertEquals("o1", Payment.getInstance().orderInfo.cpOrderID);
        assertEquals(6, Payment.getInstance().orderInfo.amount);
        assertTrue(new JSONObject(lastToGame().substring("payCallback ".length())).getBoolean("error"));

        // Payment is a singleton shared by all tests, so the flag is reset in finally.
        Payment.getInstance().setPaying(true);
        try {
            engine.callInterface("Pay", order);
        } finally {
            Payment.getInstance().setPaying(false);
        }
        assertFalse(new JSONObject(lastToGame().substring("payCallback ".length())).getBoolean("error"));
    }

    @Test
    public void restartAppStopsTheEngineAndRelaunches() throws Exception {
        MainActivity activity = launch();
        engine.callInterface("RestartApp", "");
        // RestartApp must stop the engine exactly once and restart MainActivity with CLEAR_TOP.
        assertEquals(1, engine.stops);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity activity = launch();
        // Returning true means the back key is consumed and the activity stays until the dialog is
        // answered.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", shadowOf(dialog).getTitle());
        assertEquals("是否退出游戏?", shadowOf(dialog).getMessage());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheEngineOnceItRuns() {
        ActivityController<MainActivity> controller = start();
        controller.pause().resume();
        // Before settle the engine is not running yet, so neither call reaches it.
        assertEquals(0, engine.pauses + engine.resumes);
        settle();
        controller.pause().resume();
        assertEquals(1, engine.pauses);
        assertEquals(1, engine.resumes);
    }

    @Test
    public void withoutHotUpdateTheEngineStartsAtOnce() throws Exception {
        // A private static flag that outlives this test, so it is set back to true in finally.
        Field useCustomHotUpdate = MainActivity.class.getDeclaredField("UseCustomHotUpdate");
        useCustomHotUpdate.setAccessible(true);
        useCustomHotUpdate.set(null, false);
        try {
            MainActivity activity = start().get();
            // Without hot update the engine is expected to start during setup with a
            // GameLoadingView, needing no settle.
            assertTrue(engine.loadingView instanceof GameLoadingView);
            assertEquals("", engine.options.get("egret.runtime.loaderUrl"));
            assertSame(engine.game_engine_get_view(), content(activity));
        } finally {
            useCustomHotUpdate.set(null, true);
        }
    }
}
