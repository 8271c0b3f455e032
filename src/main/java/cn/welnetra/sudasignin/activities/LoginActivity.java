/*
 * Sends the student number and password to APIHelper.login. On code 0 the token, constId and the
 * student's fields are saved in the account and the main screen opens; otherwise the server's
 * message is shown and the screen stays.
 */
package cn.welnetra.sudasignin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.welnetra.sudasignin.R;
import cn.welnetra.sudasignin.models.AccountModel;
import cn.welnetra.sudasignin.networks.APIHelper;
import cn.welnetra.sudasignin.networks.SudaResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity {
    private EditText snoEditText;        // 学号
    private EditText passwordEditText;   // 密码

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        snoEditText = findViewById(R.id.login_sno);
        passwordEditText = findViewById(R.id.login_password);
        // The click is the only way a login request is sent; there is no check for empty fields
        // before it goes out.
        findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // deviceId 保留在读取到的账户里
        final AccountModel.AccountPOJO account = AccountModel.get().load();
        // The typed text is used as is, without trimming, and an empty number or password is still
        // sent.
        account.sno = snoEditText.getText().toString();
        account.password = passwordEditText.getText().toString();
        // Retrofit delivers these callbacks on the main thread on Android, which the Toast,
        // startActivity and finish calls below need.
        APIHelper.login(account, new Callback<SudaResponse.Login>() {
            @Override
            public void onResponse(Call<SudaResponse.Login> call, Response<SudaResponse.Login> response) {
                SudaResponse.Login body = response.body();
                // Retrofit gives no body for a non-2xx reply, so the HTTP reason phrase is shown
                // instead and nothing is saved.
                if (body == null) {
                    Toast.makeText(LoginActivity.this, response.message(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Any code other than OK shows the server's text and leaves the stored account as
                // it was.
                if (body.code != SudaResponse.Status.OK) {
                    Toast.makeText(LoginActivity.this, body.message, Toast.LENGTH_SHORT).show();
                    return;
                }
                account.accessToken = body.accessToken;
                account.constId = body.constId;
                account.className = body.student.className;
                account.college = body.student.college;
                account.sname = body.student.sname;
                account.gender = body.student.gender;
                // Saved before MainActivity starts, because its onCreate loads the stored account
                // and sends a logged-out one back here.
                AccountModel.get().save(account);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // Finishing removes the login screen, so back from the main screen does not return
                // to it.
                finish();
            }

            @Override
            public void onFailure(Call<SudaResponse.Login> call, Throwable t) {
                // Reached when no reply arrives or it cannot be parsed; the stored account stays
                // unchanged.
                Toast.makeText(LoginActivity.this, R.string.failed_network_connection, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
