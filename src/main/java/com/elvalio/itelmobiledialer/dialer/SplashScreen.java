/*
 * Shows a splash screen while DialerService starts, then reacts to the same local "splash_intent"
 * broadcasts as RootActivity. A "splash_stop" extra finishes the screen. A "get_operator" extra
 * posts a task that shows managed dialog 100, a numeric operator-code prompt whose OK goes to
 * RestartSipDialogClickListener and whose cancel goes to SplashCancelListener. The receiver is
 * registered in onCreate and removed in onDestroy.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CustomizationImageManager;
import com.elvalio.itelmobiledialer.util.UpdateChecker;
import com.elvalio.mobiledialer.ss_star_1493721512892_96006.R;

public class SplashScreen extends BaseActivity {
    public static final int INITIAL_STATE = 0;
    Handler handler = new Handler();
    SharedPreferences preferences;
    private SplashScreen.ShowOpcodeDialogTask operatorDialogTask;

    /**
     * Runs showDialog(100) through the handler, after the message currently being handled.
     */
    public final void requestOperatorDialog() {
        this.handler.post(this.operatorDialogTask);
    }

    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateChecker.applyStatusBarStyle(this);
        this.preferences = this.getSharedPreferences("MobileDialer", MODE_PRIVATE);

        startService(new Intent(this, DialerService.class));
        setContentView(R.layout.splash);
        ImageView spashImage = (ImageView) this.findViewById(R.id.background_image_view);
        CustomizationImageManager.getInstance(this).loadBackground(this, spashImage);
        // Receives "splash_intent" broadcasts until onDestroy unregisters the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.splashReceiver, new IntentFilter("splash_intent"));

        this.operatorDialogTask = new SplashScreen.ShowOpcodeDialogTask();
    }

    private final class ShowOpcodeDialogTask implements Runnable {
        ShowOpcodeDialogTask() {
        }

        public final void run() {
            SplashScreen.this.showDialog(100);
        }
    }

    /**
     * Only ID 100 is built; the activity keeps the created dialog, so later showDialog(100) calls
     * reuse the same EditText and listener.
     */
    protected final Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            case 100:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(CustomizationImageManager.getInstance(this).getDefaultIcon()).setTitle(R.string.operator_code);
                EditText editText = new EditText(this);
                // TYPE_CLASS_NUMBER limits the keyboard to digits.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setHint(R.string.operator_code_hint);
                builder.setPositiveButton(android.R.string.ok, new RestartSipDialogClickListener(this,editText));
                builder.setOnCancelListener(new SplashCancelListener(this));
                AlertDialog builderAlert = builder.create();
                // setView with spacing puts 10 px of padding on each side of the field; it is set
                // on the created AlertDialog rather than on the builder.
                builderAlert.setView(editText, 10, 10, 10, 10);
                return builderAlert;
            default:
                return null;
        }
    }

    protected final void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.splashReceiver);
        super.onDestroy();
    }

    BroadcastReceiver splashReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // "splash_stop" is checked first, so an intent carrying both keys only finishes
                // the screen.
                if (bundle.containsKey("splash_stop")) {
                    SplashScreen.this.finish();
                } else if (bundle.containsKey("get_operator")) {
                    SplashScreen.this.requestOperatorDialog();
                }

            }
        }
    };

    protected final void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
