/*
 * Adds only the two-argument constructor to RippleBackground, which inflating the view from layout
 * XML requires.
 */
package cn.welnetra.sudasignin.views.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.skyfishjy.library.RippleBackground;

/**
 * 签到按钮周围的水波纹动画
 */
public class LakeLayout extends RippleBackground {
    public LakeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
