/*
 * Shows one gallery image as a pager page and passes zoom and scroll gestures on to its root view.
 * newInstance stores the URL in the fragment arguments, and onCreate reads it back from there.
 * onCreateView keeps the image view and, if the root view accepts transformations, keeps that view
 * too. onActivityCreated then loads the URL into the image through the application's shared
 * loader. ShowGalleryActiveAreaActivity registers this fragment with its IssuePagerController when
 * its page is selected. After that, the four perform methods forward each gesture, and do nothing
 * when the root view cannot take transformations.
 */
package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.acticeareas;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvavan.paperquid.custom.lanemondial.lanemondial.PaperquidApplication;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.R;
import com.melvavan.paperquid.custom.lanemondial.lanemondial.activities.issuepager.IssuePagerController;
import com.melvavan.resdroid.images.ImageViewLoader;

public class GalleryActiveAreaPageFragment extends Fragment implements IssuePagerController.TransformationListener {
    public static final String GALLERY_URL = "gallery_url";

    private String url;
    private ImageView imageView;
    private IssuePagerController.TransformationListener transformationListener;

    public static Fragment newInstance(String url) {
        GalleryActiveAreaPageFragment fragment = new GalleryActiveAreaPageFragment();

        // The URL goes into the arguments rather than a field so that the framework restores it
        // when it recreates the fragment.
        Bundle arguments = new Bundle();
        arguments.putString(GALLERY_URL, url);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment made without newInstance has no arguments, so url stays null.
        url = getArguments() != null ? getArguments().getString(GALLERY_URL) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Image view
        View view = inflater.inflate(R.layout.gallery_active_areas_item, container, false);
        imageView = (ImageView) view.findViewById(R.id.gallery_active_areas_item_image);
        // The gesture target is the inflated root view only if it implements the listener, and
        // null otherwise.
        transformationListener = (view instanceof IssuePagerController.TransformationListener? (IssuePagerController.TransformationListener) view : null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Download the image
        ImageViewLoader imageViewLoader = ((PaperquidApplication) getActivity().getApplication()).getImagesLoader();
        imageViewLoader.load(url, imageView);
    }


    public void performScaleBegin(float scaleFactor) {
        if (transformationListener != null)
            transformationListener.performScaleBegin(scaleFactor);
    }

    public void performScale(float focusX, float focusY, float scaleFactor) {
        if (transformationListener != null)
            transformationListener.performScale(focusX, focusY, scaleFactor);
    }

    public void performScaleCompleted(float focusX, float focusY, float scaleFactor) {
        if (transformationListener != null)
            transformationListener.performScaleCompleted(focusX, focusY, scaleFactor);
    }

    public void performScroll(float focusX, float focusY, int state) {
        if (transformationListener != null)
            transformationListener.performScroll(focusX, focusY, state);
    }
}
