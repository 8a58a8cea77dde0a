/*
 * Holds a string resource id and publishes the matching app string, posting it again on each
 * activation so observers get a fresh lookup.
 */
package com.velviro.gadget.mypt.viewmodel;

import androidx.lifecycle.MutableLiveData;

import com.velviro.gadget.mypt.MyptApplication;

public class ExtensionMutableLiveData extends MutableLiveData<String> {
    private int resourceId;

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
        postValue(MyptApplication.getAppString(resourceId));
    }

    @Override
    protected void onActive() {
        postValue(MyptApplication.getAppString(resourceId));
    }
}
