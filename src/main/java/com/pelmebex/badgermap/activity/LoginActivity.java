package com.pelmebex.badgermap.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.pelmebex.badgermap.R;
import com.pelmebex.badgermap.domain.BadgerUser;
import com.pelmebex.badgermap.domain.login;
import com.pelmebex.badgermap.utils.BadgerPreferences;
import com.pelmebex.badgermap.utils.CommonFunctions;
import com.pelmebex.badgermap.utils.Network;
import com.pelmebex.badgermap.volley.VolleyResponseListener;
import com.pelmebex.badgermap.volley.VolleyUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher. A stored login goes straight on to the main screen. Otherwise the user logs in
 * with email and password; the token and profile are stored as after sign-up, and the user goes
 * on to the main or CRM screen. Links lead to sign-up, password reset and support.
 */
public class LoginActivity extends AppCompatActivity {
    private EditText edt_email, edt_password;
    Button btn_login;
    ProgressBar progressBar;
    TextView textSignUp, textForgotPassword, textContactSupport;
    ConstraintLayout loginLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Log out clears the STORE_PROFILE preferences, so a token and user here mean a stored login.
        if (BadgerPreferences.getToken(this) != null && BadgerPreferences.getBadgerUser(this) != null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        initUi();
        initListener();
    }

    private void initUi() {
        edt_email = findViewById(R.id.edt_email);
        edt_password = findViewById(R.id.edt_password);
        btn_login = findViewById(R.id.btn_login);
        progressBar = findViewById(R.id.progressBar);
        textSignUp = findViewById(R.id.textSignUp);
        textForgotPassword = findViewById(R.id.textForgotPassword);
        textContactSupport = findViewById(R.id.textContactSupport);
        loginLayout = findViewById(R.id.loginLayout);
    }

    private void initListener() {
        LoginActivity act = LoginActivity.this;

        // Tapping the background hides the soft keyboard.
        loginLayout.setOnClickListener(v -> CommonFunctions.hideSoftKeyPad(act, v));

        // Only the key-down Enter is consumed, so one press submits once.
        edt_password.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                onClickLogin(v);
                return true;
            }
            return false;
        });
        btn_login.setOnClickListener(this::onClickLogin);

        textSignUp.setOnClickListener(v -> {
            startActivity(new Intent(act, CreateUserAccountActivity.class));
            // Sign-up's "Sign in" opens a new login screen, so this one is closed.
            finish();
        });

        textForgotPassword.setOnClickListener(v -> {
            Intent resetPasswordIntent = new Intent(getApplicationContext(), WebViewActivity.class);
            resetPasswordIntent.putExtra("url", "https://api-host.example/accounts/profile/password_reset/");
            startActivity(resetPasswordIntent);
        });

        textContactSupport.setOnClickListener(v -> CommonFunctions.sendEmail(act, "support@company.example"));
    }

    private void onClickLogin(View v) {
        String email = edt_email.getText().toString().trim();
        String password = edt_password.getText().toString();

        if (email.isEmpty()) {
            CommonFunctions.showAlertDialog(this, "", "Email Address Required");
            return;
        }
        if (password.isEmpty()) {
            CommonFunctions.showAlertDialog(this, "", "Password Required");
            return;
        }
        if (Network.isOffline(this)) {
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            return;
        }
        CommonFunctions.hideSoftKeyPad(this, v);
        logInWithUsernameAndPassword(this, email, password);
    }

    private void logInWithUsernameAndPassword(Context ctx, final String userName, String password) {
        progressBar.setVisibility(View.VISIBLE);
        btn_login.setEnabled(false);

        Map<String, String> params = new HashMap<>();
        params.put("username", userName);
        params.put("password", password);

        VolleyUtils.POST_METHOD_MULTIPART(ctx, "https://api-host.example/api/2/login/", params, null, new VolleyResponseListener() {
            @Override
            public void onError(String message) {
                Log.i("@login", "LoginError: " + message);
                // A failed login leaves no partial profile behind.
                ctx.getSharedPreferences("STORE_PROFILE", Context.MODE_PRIVATE).edit().clear().apply();
                showLoginFailed(message);
            }

            @Override
            public void onResponse(Object response) {
                login loginData = new Gson().fromJson(response.toString(), login.class);

                // A login response without a user id means the credentials were rejected.
                if (loginData.getUser_id() == null) {
                    showLoginFailed(getResources().getString(R.string.textIncorrectUserNamePassword));
                    return;
                }

                // Stored as sign-up stores them, before the profile request that needs the token.
                BadgerPreferences.setToken(ctx, loginData.getToken());
                BadgerPreferences.setUserId(ctx, loginData.getUser_id());
                BadgerPreferences.setUserName(ctx, userName);

                CommonFunctions.getProfile(ctx, () -> {
                    BadgerUser user = BadgerPreferences.getBadgerUser(ctx);
                    BadgerPreferences.setMapStart(ctx, user.getMap_start());
                    CommonFunctions.toast(ctx, "Login Successful");

                    // A crm_type of "c", in any case, needs the CRM sign-in as well.
                    if (user.crm_type != null && user.crm_type.equalsIgnoreCase("c")) {
                        startActivity(new Intent(LoginActivity.this, CRMLoginActivity.class));
                    } else {
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        intent.putExtra("login", "profile");
                        startActivity(intent);
                    }
                    finish();
                });
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    private void showLoginFailed(String message) {
        progressBar.setVisibility(View.GONE);
        btn_login.setEnabled(true);
        CommonFunctions.showAlertDialog(this, getResources().getString(R.string.textError), message);
    }
}
