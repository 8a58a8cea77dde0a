package com.velviro.gadget.mypt.fragment;

/**
 * App のコンテキストメニュー（ActionMode）を管理します。
 *
 */
public class ActionModeInfo {

    /**
     * Defaults to false, so an ActionMode continues unless setCanceled(true) is called.
     */
    private boolean mCanceled;

    /**
     * Opaque to this class; may be null.
     */
    private Object mTag;

    /**
     * ActionMode にセットされているタグを取得します。
     * @return Object
     */
    public Object getTag() { return mTag; }

    /**
     * ActionMode を中断するかどうかを返します。
     * @return true:中断、false:未中断
     */
    public boolean isCanceled() {
        return mCanceled;
    }

    /**
     * ActionMode を中断する場合は true を、しない場合は false を指定します。
     * @param canceled true:中断, false:未中断(default)
     */
    public void setCanceled(boolean canceled) {
        mCanceled = canceled;
    }

    /**
     * ActionMode にタグをセットします。
     * @param tag Object
     */
    public void setTag(Object tag) { mTag = tag; }

}
