/*
 * Finds and recolours parts of the contextual action bar that appears during action mode.
 * findToolbar walks a view tree depth-first and returns the first toolbar it finds, matched by
 * class name. applySelectionTint looks up the action context bar from the activity's root view. It
 * then switches the bar's background filter, title and menu item text colours, overflow icon and
 * close icon between the selected and unselected colour resources. findCloseTarget returns the
 * same view that applySelectionTint tints as the overflow icon: the last child of the bar's last
 * child.
 */
package app.util2;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import com.velviro.gadget.mypt.R;

public class ActionModeStyler {

    /** Recursively finds the first Toolbar in the given view hierarchy. */
    public static ViewGroup findToolbar(ViewGroup root) {
        // Each recursive call starts from null. The loop stops at the first non-null result, so a
        // match in an earlier sibling's subtree wins over any later sibling.
        ViewGroup toolbar = null;
        int count = root.getChildCount();
        for (int i = 0; i < count; i++) {
            // toolbarの検索を再帰で行う
            View view = root.getChildAt(i);
            // Exact class names are compared, so a subclass of either Toolbar is not matched here;
            // it is only searched as an ordinary ViewGroup.
            if (view.getClass().getName().equals("androidx.appcompat.widget.Toolbar")
                    || view.getClass().getName().equals("android.widget.Toolbar")) {
                toolbar = (ViewGroup) view;
            }
            else if (view instanceof ViewGroup) {
                toolbar = findToolbar((ViewGroup) view);
            }
            if (toolbar != null) {
                break;
            }
        }
        return toolbar;
    }

    /**
     * The action_context_bar view must be present in the window; if it is not, getBackground is
     * called on null and throws. The flag selects the selected colour set when true and the
     * unselected set when false.
     */
    public static void applySelectionTint(Activity activity, boolean isWhiteBGforSelected) {

        // アクションモード開始なら色変更
        ActionBarContextView actionBarContextView = activity.findViewById(android.R.id.content).
                getRootView().findViewById(R.id.action_context_bar);
        int pushMenuIconColor, pushMenuItemTextColor;
        // The bar's own background Drawable is changed in place and then set back on the bar, so
        // the filter applies to the drawable the bar already shows.
        Drawable actionBarContextViewBackground = actionBarContextView.getBackground();

        if (isWhiteBGforSelected) {
            pushMenuIconColor = activity.getResources().getColor(R.color.actionbar_icon_tint_selected);
            pushMenuItemTextColor = activity.getResources().getColor(R.color.actionbar_text_color_selected);
            // SRC_IN paints the selected background colour over the drawable's shape. The else
            // branch clears the filter so the drawable's own colours return.
            actionBarContextViewBackground.setColorFilter(
                    activity.getResources().getColor(R.color.actionbar_background_selected), PorterDuff.Mode.SRC_IN);
        } else {
            pushMenuIconColor = activity.getResources().getColor(R.color.actionbar_icon_tint_unselected);
            pushMenuItemTextColor = activity.getResources().getColor(R.color.actionbar_text_color_unselected);
            actionBarContextViewBackground.clearColorFilter();
        }

        // アクションモード開始/終了時に表示されるアクションバーの背景変化
        ViewCompat.setBackground(actionBarContextView, actionBarContextViewBackground);

        // アクション開始/終了時に表示されるアクションバーの文字変更
        View titleView = actionBarContextView.findViewById(R.id.action_bar_title);
        // Each menu view is optional: a view that is missing from the current menu, or is of
        // another type, is skipped.
        if (titleView != null && titleView instanceof AppCompatTextView) {
            ((AppCompatTextView) titleView).setTextColor(pushMenuItemTextColor);
        }
        View addView = actionBarContextView.findViewById(R.id.action_add);
        if (addView != null && addView instanceof ActionMenuItemView) {
            ((ActionMenuItemView) addView).setTextColor(pushMenuItemTextColor);
        }
        View coverView = actionBarContextView.findViewById(R.id.action_set_album_cover);
        if (coverView != null && coverView instanceof ActionMenuItemView) {
            ((ActionMenuItemView) coverView).setTextColor(pushMenuItemTextColor);
        }

        // PopupMenuの色変更
        ViewGroup innerViewGroup = (ViewGroup) actionBarContextView.getChildAt(actionBarContextView.getChildCount() - 1);
        View iconView = innerViewGroup.getChildAt(innerViewGroup.getChildCount() - 1);
        if (iconView != null && iconView instanceof AppCompatImageView) {
            ((AppCompatImageView) iconView).setColorFilter(pushMenuIconColor, PorterDuff.Mode.SRC_IN);
        }

        // X（閉じる）アイコンの色を変更
        View actionModeCloseButton = actionBarContextView.findViewById(R.id.action_mode_close_button);
        if (actionModeCloseButton != null && actionModeCloseButton instanceof AppCompatImageView) {
            ((AppCompatImageView) actionModeCloseButton).setColorFilter(pushMenuIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns null when the action context bar is not in the window or has no children. Unlike
     * applySelectionTint, it does not check the type of the view it returns.
     */
    public static View findCloseTarget(Activity activity) {
        ActionBarContextView actionBarContextView = activity.findViewById(android.R.id.content).
                getRootView().findViewById(R.id.action_context_bar);
        if (actionBarContextView != null) {
            ViewGroup innerViewGroup = (ViewGroup) actionBarContextView.getChildAt(actionBarContextView.getChildCount() - 1);
            // getChildAt(-1) on a bar with no children yields null, which this check catches.
            if (innerViewGroup != null) {
                return innerViewGroup.getChildAt(innerViewGroup.getChildCount() - 1);
            }
        }
        return null;
    }

}
