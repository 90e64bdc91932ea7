package com.cyrivia.castplus;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrivia.install.InstallFragment;

public class FirstFragment extends Fragment {

    private TextView noNet;

    public FirstFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_first, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        noNet = view.findViewById(R.id.tv_no_net);
        showNoNet();
    }

    /**
     * 0 is this page's index in MainFraActivity's list and in its key switch. When shown it also
     * records the network state in Utils.isHasNet, which decides whether center/Enter opens the
     * Wi-Fi settings. The pager may call this before the view exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser){
            MainFraActivity.setTextViewBg(MainFraActivity.textView_cast,R.drawable.cast2);
            MainFraActivity.textView_cast.setTextColor(Color.WHITE);
            Utils.current_fragment = 0;
            Utils.isHasNet = ((InstallFragment) MainFraActivity.appCenterFragment)
                    .isNetworkAvailable(MainFraActivity.getAppContext());
            showNoNet();
        }else {
            MainFraActivity.setTextViewBg(MainFraActivity.textView_cast,R.drawable.cast1);
            MainFraActivity.textView_cast.setTextColor(Color.BLACK);
        }
    }

    private void showNoNet() {
        if (noNet != null) {
            noNet.setVisibility(Utils.isHasNet ? View.GONE : View.VISIBLE);
        }
    }
}
