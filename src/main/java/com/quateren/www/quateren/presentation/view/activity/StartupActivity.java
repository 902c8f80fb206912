/*
 * Shows a local activation page in a WebView whose JavaScript reaches this activity through a
 * bridge exposed as "Android". Through that bridge the page asks to activate, to retry or to show
 * the keyboard. Activation posts the code as a form to the server's activate endpoint on an IO
 * thread and parses the JSON answer into a ChannelResponse. The result arrives on the main thread,
 * either in onAnswer or as an error message. An accepted answer is stored in MainApplication's
 * static fields and the code is saved in the default shared preferences, before the playback
 * screen is opened and this one finishes.
 */
package com.quateren.www.quateren.presentation.view.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.hud.BlockingWebViewClient;
import app.hud.JavascriptBridge;
import app.ui.ViewHelper;
import app.ui.WindowResizer;

import com.codecs.common.Builder;
import com.google.gson.Gson;
import com.quateren.www.quateren.MainApplication;
import com.quateren.www.quateren.R;
import com.quateren.www.quateren.model.io.IoHelper;
import com.quateren.www.quateren.model.io.models.ChannelResponse;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The activation screen: the page takes a code, the activation server answers, and an active
 * answer opens the playback screen. The last accepted code is sent again on the next start,
 * unless a failed playlist load set load_lock.
 */
public class StartupActivity extends AppCompatActivity implements JavascriptBridge.BridgeListener {

    /**
     * The activation page is a bundled asset, loaded on creation and again on retry.
     */
    public static final String PAGE = "file:///android_asset/activation.html";

    public WebView webView;
    public TextView message;
    public JavascriptBridge bridge;
    public WindowResizer resizer;
    /**
     * Holds the pending activation request so onDestroy can cancel it, and a late answer then
     * cannot touch this screen or start playback.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        webView = findViewById(R.id.activation_page);
        message = findViewById(R.id.activation_message);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BlockingWebViewClient());
        bridge = new JavascriptBridge(this, this);
        // The interface is added before the page loads so that its script finds Android on the
        // first load.
        webView.addJavascriptInterface(bridge, "Android");
        webView.loadUrl(PAGE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String lastCode = preferences.getString("activation_code", null);
        // load_lock takes precedence over the saved code and is removed as it is read. Only one
        // start skips the automatic activation; the saved code stays and is sent again on the next
        // start.
        if (preferences.getBoolean("load_lock", false)) {
            preferences.edit().remove("load_lock").apply();
            message.setText("The playlist could not be loaded. Enter your code to try again.");
        } else if (lastCode != null) {
            // A saved code goes down the same path as a code submitted from the page.
            onActivateRequested(lastCode);
        } else {
            message.setText("Enter your activation code.");
        }
    }

    @Override
    public void onActivateRequested(String code) {
        message.setText("Activating...");
        String url = ViewHelper.resolveBaseUrl(new Builder()) + "activate";
        // fromCallable runs the blocking HTTP call on the IO scheduler. Results are observed on
        // the main thread because both handlers set text on a view.
        disposables.add(Single.fromCallable(() -> {
            Request request = new Request.Builder().url(url)
                    .header("User-Agent", MainApplication.userAgent)
                    .post(new FormBody.Builder().add("code", code).build())
                    .build();
            // try-with-resources closes the response even when parsing throws, and a new client is
            // built for every request.
            try (Response response = IoHelper.newClientBuilder().build().newCall(request).execute()) {
                // Gson returns null for an empty body, which becomes an error such as "Activation
                // failed: HTTP 500"; a body that is not valid JSON makes Gson throw, which reaches
                // the same error handler.
                ChannelResponse answer = new Gson().fromJson(response.body().string(), ChannelResponse.class);
                if (answer == null) throw new IllegalStateException("HTTP " + response.code());
                return answer;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                answer -> onAnswer(code, answer),
                error -> message.setText("Activation failed: " + error.getMessage())));
    }

    public void onAnswer(String code, ChannelResponse answer) {
        // A refused code leaves the user on this screen and stores nothing, showing the server's
        // message or a default one.
        if (!answer.isAccepted()) {
            message.setText(answer.message == null ? "This code was refused." : answer.message);
            return;
        }
        // The code is saved only after it has been accepted, so the next start sends it again.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("activation_code", code).apply();
        // Both static fields receive the same answer object.
        MainApplication.activationResponse = answer;
        MainApplication.channelResponse = answer;
        Intent intent = new Intent(this, PlaybackActivity.class);
        // Besides the static fields, the answer and its onboarding details are passed to the
        // playback screen as extras.
        intent.putExtra("response", answer);
        intent.putExtra("needs_on_boarding", answer.showOnboarding);
        intent.putExtra("boarding_code", code);
        intent.putExtra("boarding_message", answer.message);
        intent.putExtra("boarding_expire_date", answer.expireDate);
        startActivity(intent);
        // Finishing removes this screen from the back stack.
        finish();
    }

    @Override
    public void onRetryRequested() {
        message.setText("Enter your activation code.");
        webView.loadUrl(PAGE);
    }

    @Override
    public void onSoftKeyboardRequested(double x, double y, int rawWidth) {
        // The resizer is created and registered on the content view's tree observer only on the
        // first keyboard request; onDestroy removes that listener.
        if (resizer == null) {
            resizer = new WindowResizer(this);
            resizer.observer = resizer.contentView.getViewTreeObserver();
            resizer.observer.addOnGlobalLayoutListener(resizer.layoutListener);
        }
        // The WebView must hold focus, because the input method shows the keyboard only for a
        // focused view.
        webView.requestFocus();
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the bridge so later calls from the page no longer lead here.
        bridge.listener = null;
        disposables.dispose();
        // The layout listener exists only if the keyboard was ever requested.
        if (resizer != null) resizer.observer.removeOnGlobalLayoutListener(resizer.layoutListener);
    }
}
