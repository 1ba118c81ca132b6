// Stand-in for the channel SDK (stubs/, no real sign-in or billing): keeps the notifiers the game sets.
package com.quicksdk;

import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

public class QuickSDK {
    private static final QuickSDK instance = new QuickSDK();

    InitNotifier initNotifier;
    LoginNotifier loginNotifier;
    LogoutNotifier logoutNotifier;
    SwitchAccountNotifier switchAccountNotifier;
    PayNotifier payNotifier;
    ExitNotifier exitNotifier;

    public static QuickSDK getInstance() {
        return instance;
    }

    public void setInitNotifier(InitNotifier notifier) { initNotifier = notifier; }
    public void setLoginNotifier(LoginNotifier notifier) { loginNotifier = notifier; }
    public void setLogoutNotifier(LogoutNotifier notifier) { logoutNotifier = notifier; }
    public void setSwitchAccountNotifier(SwitchAccountNotifier notifier) { switchAccountNotifier = notifier; }
    public void setPayNotifier(PayNotifier notifier) { payNotifier = notifier; }
    public void setExitNotifier(ExitNotifier notifier) { exitNotifier = notifier; }

    // the stand-in has no exit dialog of its own
    public boolean isShowExitDialog() {
        return false;
    }
}
