/*
 * The launcher. A logged-out account goes to LoginActivity; otherwise the three screens (sign-in,
 * my courses, local history) are shown one at a time in a container, switched by the buttons below
 * it with a fragment replace, so each fragment's resume, pause and view teardown run in turn.
 */
package cn.welnetra.sudasignin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.welnetra.sudasignin.R;
import cn.welnetra.sudasignin.fragments.HistoryFragment;
import cn.welnetra.sudasignin.fragments.MyCourseFragment;
import cn.welnetra.sudasignin.fragments.SignInFragment;
import cn.welnetra.sudasignin.models.AccountModel;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AccountModel.get().load().isLogin()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_tab_signin).setOnClickListener(this);
        findViewById(R.id.main_tab_course).setOnClickListener(this);
        findViewById(R.id.main_tab_history).setOnClickListener(this);
        if (savedInstanceState == null) {
            show(SignInFragment.getInstance());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_tab_course:
                show(MyCourseFragment.newInstance());
                break;
            case R.id.main_tab_history:
                show(HistoryFragment.getInstance());
                break;
            default:
                show(SignInFragment.getInstance());
                break;
        }
    }

    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, fragment)
                .commit();
    }
}
