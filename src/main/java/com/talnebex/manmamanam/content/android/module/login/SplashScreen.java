/*
 * Splash fragment that runs a BookLoading indicator and shows status text sent by CallbackCenter
 * applicationPreparative events. It registers as an observer when its view is created and
 * unregisters in onDestroyView, so status updates reach it only while it has a view. newInstance
 * stores a Fragment class in the arguments under AFTER_FRAGMENT.
 */
package com.talnebex.manmamanam.content.android.module.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvotix.core.android.widget.loading.BookLoading;
import com.talnebex.manmamanam.content.android.ApplicationContext;
import com.talnebex.manmamanam.content.android.R;
import com.talnebex.manmamanam.content.common.callback.CallbackCenter;
import com.talnebex.manmamanam.content.common.callback.delegate.CallbackObserver;

public class SplashScreen extends Fragment implements CallbackObserver {

    private static final String AFTER_FRAGMENT = "after_fragment_key";

    private BookLoading loading;
    private TextView stateTxt;

    @Override
    public void callback(int key, Object... params) {
        if (key == CallbackCenter.applicationPreparative){
            // The event's first parameter is cast to String. Any other type throws
            // ClassCastException.
            final String status = (String) params[0];
            // The text is set inside a post through the application handler instead of on the
            // thread that sent the event.
            ApplicationContext.applicationHandler.post(new Runnable() {
                @Override
                public void run() {
                    stateTxt.setText(status);
                }
            });
        }
    }

    /**
     * The class is stored as a Serializable argument so the Bundle can carry it.
     */
    public static SplashScreen newInstance(Class<? extends Fragment> afterFragment) {
        SplashScreen fragment = new SplashScreen();
        Bundle args = new Bundle();
        args.putSerializable(AFTER_FRAGMENT, afterFragment);
        fragment.setArguments(args);
        return fragment;
    }

    public SplashScreen() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_splash_screen, container, false);
        loading = rootView.findViewById(R.id.indicator);
        stateTxt = rootView.findViewById(R.id.splashStateTxt);
        loading.start();
        // Registration happens after stateTxt is assigned, so callbacks never see a null text
        // view.
        CallbackCenter.getInstance().registerObserver(CallbackCenter.applicationPreparative, this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This removes every registration for this fragment, ending status updates once the view
        // is gone.
        CallbackCenter.getInstance().unregisterAll(this);
    }

}
