/*
 * A page of the main screen's pager that only inflates its layout and, as it is shown or hidden,
 * switches the wired tab's background and text color between the focused and plain drawables,
 * recording index 2 in Utils.current_fragment when shown.
 */
package com.cyrivia.castplus;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WiredPlayerFra extends Fragment {

    public WiredPlayerFra() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wired_player_fra, container, false);
    }

    /** 2 is this page's index in MainFraActivity's list and in its key switch. */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // MainFraActivity.textView_wired must already be assigned when the pager calls this hint,
        // even with false.
        if (isVisibleToUser){
            MainFraActivity.setTextViewBg(MainFraActivity.textView_wired,R.drawable.wiredplayerfous);
            MainFraActivity.textView_wired.setTextColor(Color.WHITE);
            Utils.current_fragment = 2;
        }else {
            MainFraActivity.setTextViewBg(MainFraActivity.textView_wired,R.drawable.wiredplayer);
            MainFraActivity.textView_wired.setTextColor(Color.BLACK);
        }
    }
}
