// Stand-in for the channel SDK's billing (stubs/): answers unpaid unless a test's own call sets it to pay.
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

import java.util.UUID;

public class Payment {
    private static final Payment instance = new Payment();

    private boolean paying;
    // the last order the game asked to pay
    public OrderInfo orderInfo;

    public static Payment getInstance() {
        return instance;
    }

    public void setPaying(boolean paying) {
        this.paying = paying;
    }

    public void pay(Activity activity, OrderInfo orderInfo, GameRoleInfo gameRoleInfo) {
        this.orderInfo = orderInfo;
        if (paying) {
            QuickSDK.getInstance().payNotifier.onSuccess(UUID.randomUUID().toString(), orderInfo.cpOrderID, orderInfo.extrasParams);
        } else {
            QuickSDK.getInstance().payNotifier.onFailed(orderInfo.cpOrderID, "unpaid", "");
        }
    }
}
