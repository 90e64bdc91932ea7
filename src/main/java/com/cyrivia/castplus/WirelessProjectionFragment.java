/*
 * A page of the main screen's pager that only inflates its layout and, as it is shown or hidden,
 * switches the wireless tab's background and text color between the focused and plain drawables,
 * recording index 1 in Utils.current_fragment when shown.
 */
package com.cyrivia.castplus;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WirelessProjectionFragment extends Fragment {

    public WirelessProjectionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wireless_projection, container, false);
    }

    /** 1 is this page's index in MainFraActivity's list and in its key switch. */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only showing writes current_fragment, so after a swipe it holds the page that became
        // visible, not the one hidden.
        if (isVisibleToUser){
            MainFraActivity.setTextViewBg(MainFraActivity.textView_wireless,R.drawable.wirelesspalyerfous);
            MainFraActivity.textView_wireless.setTextColor(Color.WHITE);
            Utils.current_fragment = 1;
        }else {
            MainFraActivity.setTextViewBg(MainFraActivity.textView_wireless,R.drawable.wirelesspalyer);
            MainFraActivity.textView_wireless.setTextColor(Color.BLACK);
        }
    }
}
