/*
 * A FrameLayout whose only content is the loading_view layout, inflated into itself.
 */
package com.zalbenia.hztx;

import android.content.Context;
import android.widget.FrameLayout;

// 游戏加载时引擎显示的 view
public class GameLoadingView extends FrameLayout {
    public GameLoadingView(Context context) {
        super(context);
        inflate(context, R.layout.loading_view, this);
    }
}
