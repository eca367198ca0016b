package com.example.doanotify;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/**
 * Initialises FirebaseApp before any screen is created: Plantwarning asks FirebaseInstanceId for
 * the token when it is constructed. On a device FirebaseInitProvider has done it already, and
 * initializeApp then keeps that instance.
 */
public class DoaNotifyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }
}
