/*
 * Shows the NFC page (pager index 3) and restyles its own tab as it gains or loses visibility.
 * Becoming visible whitens the tab text, sets the focused background and records index 3 in
 * Utils.current_fragment, which MainFraActivity restores on resume.
 */
package com.cyrivia.castplus;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class NFCPlayerFragment extends Fragment {


    public NFCPlayerFragment() {
        // Required empty public constructor
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_n_f_c_player, container, false);
    }

    /**
     * Called as the pager switches pages; it reads MainFraActivity.textView_nfc, so initView must
     * already have assigned it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser){
            MainFraActivity.setTextViewBg(MainFraActivity.textView_nfc,R.drawable.nfcplayerfous);
            MainFraActivity.textView_nfc.setTextColor(Color.WHITE);
            Utils.current_fragment = 3;
        }else {
            MainFraActivity.setTextViewBg(MainFraActivity.textView_nfc,R.drawable.nfcplayer);
            MainFraActivity.textView_nfc.setTextColor(Color.BLACK);
        }
    }
}
