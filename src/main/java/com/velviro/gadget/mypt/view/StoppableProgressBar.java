/*
 * Progress bar that starts with a ProgressInterpolator and can switch back to the interpolator it
 * had before, restarting its drawing after each change.
 */
package com.velviro.gadget.mypt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

import interpolator.ProgressInterpolator;

/**
 * インディケーター描画を停止できるプログレスバー。
 */
public class StoppableProgressBar extends ProgressBar {

    private Interpolator progressInterpolator;
    private Interpolator originalInterpolator;

    /**
     * コンストラクタ。
     *
     * @param context 対象Context。
     * @param attrs 属性。
     */
    public StoppableProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * コンストラクタから呼び出す初期化。
     */
    private void init() {
        // The interpolator from attributes and style is saved before being replaced, so
        // useOriginalInterpolator can restore it.
        originalInterpolator = getInterpolator();
        progressInterpolator = new ProgressInterpolator();
        useProgressInterpolator();
    }

    /**
     * オリジナルのインタポレーターを使用する。
     */
    public void useOriginalInterpolator() {
        setInterpolator(originalInterpolator);
    }

    /**
     * プログレスバーで使用するインタポレーター。
     */
    public void useProgressInterpolator() {
        setInterpolator(progressInterpolator);
    }

    /**
     * 設定したインタポレーターの描画更新を行う。
     *
     * @param interpolator インタポレーター。
     */
    @Override
    public void setInterpolator(Interpolator interpolator) {
        super.setInterpolator(interpolator);
        // Hiding and showing again restarts the indeterminate animation, so the new interpolator
        // takes effect at once.
        setVisibility(View.INVISIBLE);
        setVisibility(View.VISIBLE);
    }
}
