/*
 * Hosts the Egret game engine and connects it to the QuickSDK channel SDK for login, role
 * reporting, payment, logout and exit. onCreate starts the SDK and then takes one of two paths. It
 * either starts the engine at once, or it waits for VersionChecker to report URLs, shows a loading
 * layout and passes the URLs to HotUpdate, and the engine is started when runGameAfterHotUpdate is
 * called. setInterfaces registers named handlers that the game script calls, and the notifiers set
 * in initQuickSDK answer the script through callEgretInterface with JSON strings. Login and role
 * data live in static fields shared by these handlers, and engineInited gates every pause, resume
 * and stop of the engine.
 */
package com.zalbenia.hztx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;
import com.zalbenia.VersionChecker;

import java.io.File;
import java.util.HashMap;

import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.json.JSONObject;

public class MainActivity extends Activity {

    protected static final String TAG = "MainActivity";

    /**
     * Folder under the app's private files dir that serves as the engine root.
     */
    private static final String EGRET_ROOT = "egret";

    // 请将 game_code 替换为您的 游戏资源zip包名
    private static final String EGRET_PUBLISH_ZIP = "game_code_0123456789.zip";

    /**
     * Chooses the startup path in onCreate. With true, the engine waits for the version check and
     * HotUpdate.
     */
    private static boolean UseCustomHotUpdate = true;
    /**
     * updateUrl and loaderUrl must be assigned before getGameOptions runs, because it copies them
     * into the engine options.
     */
    private String updateUrl;
    private String loaderUrl;
    private String egretRoot;
    /**
     * Set in onCreate to "local". Together with egretRoot it forms the game folder, for example
     * <files>/egret/local.
     */
    private String gameId;

    private EgretGameEngine gameEngine;

    private Sdk quickSDK;
    // 用户接口类
    private User user;
    // 支付接口类
    private Payment payment;

    // 是否使用插件
    private boolean bUsingPlugin = false;

    /**
     * Cached login JSON. It is set by the login and switch-account notifiers and cleared on
     * logout. The Login handler replays it instead of logging in again.
     */
    private static String loginUserInfo; // 登录用户信息
    private static String gameUserLevel; // 游戏中用户等级
    /**
     * The role fields hold null until the game first calls UpdateRoleInfo. Pay reads whatever they
     * last held.
     */
    private static String serverID; // 区号ID
    private static String serverName; // 区名
    private static String gameRoleName; // 角色名称
    private static String gameRoleID; // 角色ID
    private static String gameBalance; // 当前余额
    private static String vipLevel; // VIP等级
    private static String roleCreateTime; // 角色创建时间
    private static String gameRolePower; // 角色战力
    private static String gameRoleGender; // 性别

    /**
     * Set only after game_engine_init, so lifecycle calls before that point skip the engine.
     */
    private boolean engineInited = false;
    /**
     * Assigned only in the hot-update callback and stays null on the direct path.
     */
    private HotUpdate hotUpdate = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before any content view is set, which happens later
        // in both paths.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The SDK's onCreate is forwarded first. initQuickSDK then registers the notifiers before
        // init, so the init outcome reaches InitNotifier.
        quickSDK = Sdk.getInstance();
        quickSDK.onCreate(this);

        initQuickSDK();
        quickSDK.init(this, "YOUR_PRODUCT_CODE", "YOUR_PRODUCT_KEY");

        user = User.getInstance();
        payment = Payment.getInstance();

        // Absolute path, for example /data/data/<package>/files/egret. It is passed to the engine
        // and used to look for extracted game code.
        egretRoot = new File(getFilesDir(), EGRET_ROOT).getAbsolutePath();

        // game identifier
        gameId = "local";

        gameEngine = new EgretGameEngine();

        // Direct path: VersionChecker only offers the APK upgrade here. Empty loader and update
        // URLs go to the engine, and setInterfaces runs before game_engine_init.
        if (!UseCustomHotUpdate) {
            new VersionChecker(this, null);
            loaderUrl = "";
            updateUrl = "";
            // obtain game options
            HashMap<String, Object> options = this.getGameOptions();
            gameEngine.game_engine_set_options(options);

            // 设置游戏的loadingView
            gameEngine.game_engine_set_loading_view(new GameLoadingView(this));

            setInterfaces();

            gameEngine.game_engine_init(this);
            engineInited = true;

            View view = gameEngine.game_engine_get_view();
            setContentView(view);
        } else {
            // Hot-update path: no content view is set until the version check answers. codeUrl and
            // updateUrl may both be null, and they go to HotUpdate unchanged.
            new VersionChecker(this, new VersionChecker.AsyncCallback() {
                @Override
                public void onDone(String codeUrl, String updateUrl) {
                    setContentView(R.layout.loading_view);
                    hotUpdate = new HotUpdate(MainActivity.this,gameId);
                    hotUpdate.doLoadGame(codeUrl, updateUrl);
                    // The progress bar can only be found after loading_view has been set as
                    // content just above.
                    ProgressBar progressBar = findViewById(R.id.bar);
                    hotUpdate.setProgressBar(progressBar);
                }
            });
        }
    }

    /**
     * Starts the engine after a hot update with the given update URL. If
     * egretRoot/local/game/main.min.js already exists, loaderUrl stays empty. Otherwise it is set
     * to the bundled zip name. The steps then match the direct path in onCreate: options,
     * interfaces, init, then the engine view.
     */
    public void runGameAfterHotUpdate(String _updateUrl) {
        // use the bundled game zip only when no extracted game code exists yet
        loaderUrl = "";
        File gameMainJs = new File(egretRoot + "/" + gameId + "/game/main.min.js");
        if (!gameMainJs.exists()) {
            loaderUrl = EGRET_PUBLISH_ZIP;
        }
        updateUrl = _updateUrl;
        // obtain game options
        HashMap<String, Object> options = this.getGameOptions();
        gameEngine.game_engine_set_options(options);

        setInterfaces();

        gameEngine.game_engine_init(this);
        engineInited = true;

        View view = gameEngine.game_engine_get_view();
        setContentView(view);
    }

    /**
     * Shape of each handler given to setRuntimeInterface. It receives the message string sent by
     * the game script.
     */
    private interface IRuntimeInterface {
        void callback(String message);
    }

    /**
     * Registers the six handlers the game script can call. It runs before game_engine_init on both
     * startup paths.
     */
    private void setInterfaces() {
        // reset game
        gameEngine.setRuntimeInterface("RestartApp", new IRuntimeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, message);

                // The engine is stopped only if it was started. The launch intent with CLEAR_TOP
                // then brings up the main activity again; this instance is not finished here.
                if (engineInited) {
                    gameEngine.game_engine_onStop();
                }

                // this code will start a new instance of you application's main activity.
                Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        gameEngine.setRuntimeInterface("GetChannel", new IRuntimeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, message);
                // Replies with the channel resource and the SDK channel type joined by an
                // underscore, for example "abc" and 12 give "abc_12".
                gameEngine.callEgretInterface("getChannelCallback", getResources().getString(R.string.channel) + "_" + Extend.getInstance().getChannelType());
            }
        });

        gameEngine.setRuntimeInterface("Login", new IRuntimeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, message);
                // If the SDK reports a logged-in user and a cached login exists, the cache is
                // replayed at once. Otherwise the SDK login starts, and its result comes back
                // through LoginNotifier.
                if (user.isLogin(MainActivity.this) && loginUserInfo != null) {
                    gameEngine.callEgretInterface("loginCallback", loginUserInfo);
                } else {
                    user.login(MainActivity.this);
                }
            }
        });

        gameEngine.setRuntimeInterface("UpdateRoleInfo", new IRuntimeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, message);

                try {
                    // The message must be JSON with all ten string keys plus the boolean "create".
                    // A missing key throws, and the catch only logs it, so neither the statics
                    // that follow nor the SDK are updated past that point.
                    JSONObject data = new JSONObject(message);

                    serverID = data.getString("serverId");
                    serverName = data.getString("serverName");
                    gameRoleName = data.getString("roleName");
                    gameRoleID = data.getString("roleId");
                    gameBalance = data.getString("playerBalance");
                    vipLevel = data.getString("playerVipLevel");
                    gameUserLevel = data.getString("roleLevel");
                    roleCreateTime = data.getString("createTime");
                    gameRoleGender = data.getString("roleSex");
                    gameRolePower = data.getString("rolePower");

                    GameRoleInfo gameRoleInfo = new GameRoleInfo();
                    gameRoleInfo.setServerID(serverID);
                    gameRoleInfo.setServerName(serverName);
                    gameRoleInfo.setGameRoleName(gameRoleName);
                    gameRoleInfo.setGameRoleID(gameRoleID);
                    gameRoleInfo.setGameBalance(gameBalance);
                    gameRoleInfo.setVipLevel(vipLevel);
                    gameRoleInfo.setGameUserLevel(gameUserLevel);
                    // The party, profession and friend-list fields are filled with a fixed
                    // placeholder string rather than game data.
                    gameRoleInfo.setPartyName("无");
                    gameRoleInfo.setRoleCreateTime(roleCreateTime);
                    gameRoleInfo.setPartyId("无");
                    gameRoleInfo.setGameRoleGender(gameRoleGender);
                    gameRoleInfo.setGameRolePower(gameRolePower);
                    gameRoleInfo.setPartyRoleId("无");
                    gameRoleInfo.setPartyRoleName("无");
                    gameRoleInfo.setProfessionId("无");
                    gameRoleInfo.setProfession("无");
                    gameRoleInfo.setFriendlist("无");

                    // "create" is passed to the SDK as the third argument of setGameRoleInfo.
                    user.setGameRoleInfo(MainActivity.this, gameRoleInfo, data.getBoolean("create"));
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });

        gameEngine.setRuntimeInterface("Pay", new IRuntimeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, message);

                try {
                    // Role data comes from the statics last filled by UpdateRoleInfo, not from the
                    // pay message.
                    GameRoleInfo gameRoleInfo = new GameRoleInfo();
                    gameRoleInfo.setServerID(serverID);
                    gameRoleInfo.setServerName(serverName);
                    gameRoleInfo.setGameRoleName(gameRoleName);
                    gameRoleInfo.setGameRoleID(gameRoleID);
                    gameRoleInfo.setGameUserLevel(gameUserLevel);
                    gameRoleInfo.setVipLevel(vipLevel);
                    gameRoleInfo.setGameBalance(gameBalance);
                    gameRoleInfo.setPartyName("无");

                    JSONObject data = new JSONObject(message);
                    OrderInfo orderInfo = new OrderInfo();
                    orderInfo.setCpOrderID(data.getString("cpOrderId"));
                    orderInfo.setGoodsName(data.getString("goodsName"));
                    // org.json's getInt also accepts numeric strings, so "count": "2" and "count":
                    // 2 both give 2. A missing key or non-numeric value throws, and the order is
                    // not sent.
                    orderInfo.setCount(data.getInt("count"));
                    orderInfo.setAmount(data.getInt("amount"));
                    orderInfo.setGoodsID(data.getString("goodsId"));
                    orderInfo.setExtrasParams("");

                    // The outcome of the payment is reported back through PayNotifier, not
                    // returned here.
                    payment.pay(MainActivity.this, orderInfo, gameRoleInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        gameEngine.setRuntimeInterface("Logout", new IRuntimeInterface() {
            @Override
            public void callback(String message) {
                Log.d(TAG, message);
                // The outcome of the logout arrives through LogoutNotifier, which clears the
                // cached login.
                user.logout(MainActivity.this);
            }
        });
    }

    /**
     * Builds the engine options from egretRoot, gameId, loaderUrl and updateUrl as they are at
     * call time.
     */
    private HashMap<String, Object> getGameOptions() {
        // optional configuration parameters
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("egret.runtime.egretRoot", egretRoot);
        options.put("egret.runtime.gameId", gameId);
        options.put("egret.runtime.loaderUrl", loaderUrl);
        options.put("egret.runtime.updateUrl", updateUrl);
        // When the plugin flag is on, the engine also gets the gl2jniview flag and a JSON-like
        // plugin list naming a camera/audio class.
        if (bUsingPlugin) {
            String config = "";
            config += "{'plugins':[";
            config += "{'name':'androidca','class':'org.egret.egretframeworknative.CameraAudio','types':'jar,so'}";
            config += "]}";
            options.put("egret.runtime.gl2jniview", "true");
            options.put("egret.runtime.pluginconfiguration", config);
        }
        return options;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The engine is paused and resumed only once it has been initialised, while the SDK is
        // told every time.
        if (engineInited) {
            gameEngine.game_engine_onPause();
        }
        quickSDK.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (engineInited) {
            gameEngine.game_engine_onResume();
        }
        quickSDK.onResume(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // When the SDK supplies its own exit dialog, exit is delegated to it and finishes
                // through ExitNotifier. Otherwise a local confirm dialog is shown.
                if (QuickSDK.getInstance().isShowExitDialog()) {
                    quickSDK.exit(this);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("退出")
                            .setMessage("是否退出游戏?")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    quickSDK.exit(MainActivity.this);
                                    if (engineInited) {
                                        gameEngine.game_engine_onStop();
                                    }
                                    MainActivity.this.finish();
                                    // Finishing alone would leave the process alive, so the
                                    // process is killed and the VM exits as well.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                    System.exit(0);
                                }
                            }).setNegativeButton("取消", null).show();
                }
                // Returning true consumes the back key, so the activity does not take its default
                // back action.
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // From here on, each lifecycle and result callback is forwarded to the SDK after the
        // framework call.
        quickSDK.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        quickSDK.onRestart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        quickSDK.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        quickSDK.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        quickSDK.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        quickSDK.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Registers every SDK notifier. Each one turns an SDK outcome into a log entry, a JSON reply
     * to the game, or process exit.
     */
    private void initQuickSDK() {
        QuickSDK sdk = QuickSDK.getInstance();

        sdk.setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
                Log.e(TAG, "Quick SDK初始化成功！");
            }

            @Override
            public void onFailed(String message, String trace) {
                Log.e(TAG, "Quick SDK初始化失败！");
                Log.e(TAG, message);
                Log.e(TAG, trace);
            }
        });

        sdk.setLoginNotifier(new LoginNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("channelUserId", userInfo.getUID());
                    data.put("channelUserName", userInfo.getUserName());
                    data.put("token", userInfo.getToken());
                    data.put("error", false);
                    // The JSON holds the channel user id, user name, token and error false. It is
                    // cached for later Login calls and then sent to the game.
                    loginUserInfo = data.toString();
                    gameEngine.callEgretInterface("loginCallback", loginUserInfo);
                } catch (Exception e) {
                    Log.e(TAG, "保存用户信息失败");
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onCancel() {
                // Cancel and failure send error true with a short message and leave any cached
                // login as it was.
                gameEngine.callEgretInterface("loginCallback", "{\"error\": true, \"msg\": \"登陆取消\"}");
            }

            @Override
            public void onFailed(String message, String trace) {
                gameEngine.callEgretInterface("loginCallback", "{\"error\": true, \"msg\": \"登陆失败\"}");
                Log.e(TAG, "登录失败");
                Log.e(TAG, message);
                Log.e(TAG, trace);
            }
        });

        sdk.setLogoutNotifier(new LogoutNotifier() {
            @Override
            public void onSuccess() {
                loginUserInfo = null;
                // The game receives logoutCallback with a null argument after the cache is
                // cleared.
                gameEngine.callEgretInterface("logoutCallback", null);
            }

            @Override
            public void onFailed(String message, String trace) {
                Log.e(TAG, "注销失败");
                Log.e(TAG, message);
                Log.e(TAG, trace);
            }
        });

        sdk.setSwitchAccountNotifier(new SwitchAccountNotifier() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("channelUserId", userInfo.getUID());
                    data.put("channelUserName", userInfo.getUserName());
                    data.put("token", userInfo.getToken());
                    data.put("error", false);
                    // A switched account replaces the cache but the game only gets logoutCallback.
                    // A later Login call replays the new cache if the SDK reports a logged-in
                    // user.
                    loginUserInfo = data.toString();
                    gameEngine.callEgretInterface("logoutCallback", null);
                } catch (Exception e) {
                    Log.e(TAG, "保存用户信息失败");
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFailed(String message, String trace) {
                Log.e(TAG, "切换账号失败");
                Log.e(TAG, message);
                Log.e(TAG, trace);
            }
        });

        sdk.setPayNotifier(new PayNotifier() {
            @Override
            public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams) {
                // Pay replies carry only an error flag and a message. The SDK and game order ids
                // are not forwarded.
                gameEngine.callEgretInterface("payCallback", "{\"error\": false, \"msg\": \"支付成功\"}");
            }

            @Override
            public void onCancel(String cpOrderID) {
                gameEngine.callEgretInterface("payCallback", "{\"error\": true, \"msg\": \"支付取消\"}");
            }

            @Override
            public void onFailed(String cpOrderID, String message, String trace) {
                gameEngine.callEgretInterface("payCallback", "{\"error\": true, \"msg\": \"支付失败！\"}");
                Log.e(TAG, "支付失败");
                Log.e(TAG, message);
                Log.e(TAG, trace);
            }
        });

        sdk.setExitNotifier(new ExitNotifier() {
            @Override
            public void onSuccess() {
                // Same teardown as the local exit dialog: stop the engine if started, finish, kill
                // the process and exit.
                if (engineInited) {
                    gameEngine.game_engine_onStop();
                }
                MainActivity.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }

            @Override
            public void onFailed(String message, String trace) {
                Log.e(TAG, "退出失败");
                Log.e(TAG, message);
                Log.e(TAG, trace);
            }
        });
    }
}
