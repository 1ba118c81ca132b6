// Stand-in for the channel SDK's notifier (stubs/): the methods MainActivity implements.
package com.quicksdk.notifier;

public interface LogoutNotifier {
    void onSuccess();

    void onFailed(String message, String trace);
}
