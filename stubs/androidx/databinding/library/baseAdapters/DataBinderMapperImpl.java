/*
 * Stand-in for the data binding library's base adapters mapper: it knows no layouts and no
 * further mappers.
 */
package androidx.databinding.library.baseAdapters;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import g.k.c;
import g.k.d_2;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends c {
    @Override
    public List<c> a() {
        return new ArrayList<c>();
    }

    @Override
    public ViewDataBinding b(d_2 component, View view, int layoutId) {
        return null;
    }
}
