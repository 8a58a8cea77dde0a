/*
 * Base view model whose Bundle constructor lets the factory build subclasses; it ignores the
 * bundle.
 */
package com.velviro.gadget.mypt.viewmodel;

import android.os.Bundle;

import androidx.lifecycle.ViewModel;

public class ViewModelFromBundle extends ViewModel {
    public ViewModelFromBundle(Bundle arguments) {
        super();
    }
}
