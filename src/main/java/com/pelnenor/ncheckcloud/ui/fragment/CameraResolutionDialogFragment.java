/*
 * Shows a dialog whose whole content is a RecyclerView of camera resolutions. setCameraResolutions
 * has to be called before the dialog creates its view, because onCreateView passes the stored
 * list, checked index and listener straight to ResolutionAdapter.
 */
package com.pelnenor.ncheckcloud.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnenor.ncheckcloud.logic.CameraResolution;
import com.pelnenor.ncheckcloud.ui.adapter.ResolutionAdapter;

import java.util.List;

/**
 * Lists the camera resolutions with the current one checked; a picked row goes to the listener.
 */
public class CameraResolutionDialogFragment extends DialogFragment {

    private List<CameraResolution> resolutions;
    private int selectedIndex;
    private CameraResolutionPickListener listener;

    public void setCameraResolutions(List<CameraResolution> resolutions, int selectedIndex, CameraResolutionPickListener listener) {
        this.resolutions = resolutions;
        // The position in resolutions that ResolutionAdapter shows as checked.
        this.selectedIndex = selectedIndex;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(requireContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The method reference forwards each picked resolution to the listener. This fragment does
        // not dismiss itself after a pick.
        recyclerView.setAdapter(new ResolutionAdapter(resolutions, selectedIndex, listener::onCameraResolutionPick));
        return recyclerView;
    }

    public interface CameraResolutionPickListener {
        void onCameraResolutionPick(CameraResolution resolution);
    }
}
