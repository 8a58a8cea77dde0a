package com.velviro.gadget.mypt.activity;

import android.content.DialogInterface;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * An entry picked in ItemActivity's share app list becomes the share target; an entry that is no
 * app (the mail service) shares without a package.
 */
final class ShareChoiceListener implements DialogInterface.OnClickListener {

    private final ItemActivity activity;
    private final List<?> services;

    ShareChoiceListener(ItemActivity activity, List<?> services) {
        this.activity = activity;
        this.services = services;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Object service = services.get(which);
        activity.setShareTarget(service instanceof ResolveInfo ? (ResolveInfo) service : null);
        activity.scheduleHide(4000);
    }
}
