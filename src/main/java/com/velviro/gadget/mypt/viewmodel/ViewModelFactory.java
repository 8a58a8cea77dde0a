/*
 * Builds view models through a public constructor taking a Bundle, passing the arguments this
 * factory was given.
 */
package com.velviro.gadget.mypt.viewmodel;

import android.os.Bundle;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private Bundle arguments;

    public ViewModelFactory(Bundle arguments) {
        this.arguments = arguments;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        try {
            return modelClass.getConstructor(Bundle.class).newInstance(arguments);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as no Bundle constructor, falls back to the base factory's
            // no-argument creation.
            return super.create(modelClass);
        }
    }
}
