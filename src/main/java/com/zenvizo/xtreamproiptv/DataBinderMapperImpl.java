/*
 * Maps a layout resource id to its generated binding, choosing among three variants of
 * fragment_nigol by the tag on the inflated root view. layoutIds gives each known layout an
 * internal number. getDataBinder looks that number up and builds the matching binding, while
 * collectDependencies lists the data binding library's base adapters mapper as a further mapper.
 */
package com.zenvizo.xtreamproiptv;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.syreria.ott4k.android.R;

import databinding.FragmentNigolBinding;
import databinding.FragmentNigolLandBinding;
import databinding.FragmentNigolLargeLandBinding;
import util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * SparseIntArray.get returns 0 for unknown ids, so getDataBinder returns null for any
     * layout not put here.
     */
    public static final SparseIntArray layoutIds = new SparseIntArray(1);

    static {
        layoutIds.put(R.layout.fragment_nigol, 1);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> dependencies = new ArrayList<DataBinderMapper>(1);
        dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return dependencies;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int bindingId = layoutIds.get(layoutId);
        if (bindingId > 0) {
            // Generated roots carry a tag naming their variant; a missing tag throws instead of
            // guessing.
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            } else {
                switch (bindingId) {
                    case 1: {
                        // The view tag tells which layout variant was inflated.
                        if ("layout-land/fragment_nigol_0".equals(tag)) {
                            return new FragmentNigolLandBinding(component, view);
                        }
                        if ("layout/fragment_nigol_0".equals(tag)) {
                            return new FragmentNigolBinding(component, view);
                        }
                        if ("layout-large-land/fragment_nigol_0".equals(tag)) {
                            return new FragmentNigolLargeLandBinding(component, view);
                        }
                        // The message includes the unexpected tag.
                        throw new IllegalArgumentException(LogUtils.concat("The tag for fragment_nigol is invalid. Received: ", tag));
                    }
                }
            }
        }
        // Layouts this mapper does not know give null.
        return null;
    }
}
