// Stand-in for the channel SDK's sign-in (stubs/): each login makes a new local account.
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

import java.util.UUID;

public class User {
    private static final User instance = new User();

    private UserInfo userInfo;
    private int accounts;
    // the last role the game reported, and whether it was just created
    public GameRoleInfo gameRoleInfo;
    public boolean createRole;

    public static User getInstance() {
        return instance;
    }

    public void login(Activity activity) {
        accounts++;
        userInfo = new UserInfo("local" + accounts, "player" + accounts, UUID.randomUUID().toString());
        QuickSDK.getInstance().loginNotifier.onSuccess(userInfo);
    }

    public boolean isLogin(Activity activity) {
        return userInfo != null;
    }

    public void logout(Activity activity) {
        userInfo = null;
        QuickSDK.getInstance().logoutNotifier.onSuccess();
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo gameRoleInfo, boolean createRole) {
        this.gameRoleInfo = gameRoleInfo;
        this.createRole = createRole;
    }
}
