/*
 * A pager page that shows one image stretched over the whole page with FIT_XY. newInstance puts
 * the path in the arguments so the page can be rebuilt after recreation, and onCreateView reads it
 * back and has Glide load it into an ImageView made in code.
 */
package com.branelor.modules.cameracover;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

/** One pager page: a cover over the whole page. */
public class CoverPageFragment extends Fragment {

    private static final String ARG_PATH = "path";

    public static CoverPageFragment newInstance(String path) {
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        CoverPageFragment fragment = new CoverPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView view = new ImageView(requireContext());
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        // Glide.with(this) ties the load to this fragment's lifecycle, so the request stops when
        // the page goes.
        Glide.with(this).load(requireArguments().getString(ARG_PATH)).into(view);
        return view;
    }
}
