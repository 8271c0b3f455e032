/*
 * Runs the press-and-hold sign-in screen. While the button is held, HlbUnlock performs a check; on
 * success the fragment posts a sign-in to the server and writes the outcome to the local history
 * table. onResume fetches the current course, fills the labels, saves its constId into the stored
 * account and enables the button, which onViewCreated leaves disabled. Pressing starts HlbUnlock
 * and the ripple animation, while releasing or cancelling stops both. hasSignIn allows one request
 * at a time, and a success dialog opens the course's history with MyCourseFragment's extra keys.
 */
package cn.welnetra.sudasignin.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.welnetra.sudasignin.HlbUnlock;
import cn.welnetra.sudasignin.R;
import cn.welnetra.sudasignin.activities.SignHistoryActivity;
import cn.welnetra.sudasignin.db.DbBus;
import cn.welnetra.sudasignin.db.models.SignInHistory;
import cn.welnetra.sudasignin.models.AccountModel;
import cn.welnetra.sudasignin.networks.APIHelper;
import cn.welnetra.sudasignin.networks.SudaResponse;
import cn.welnetra.sudasignin.utils.NetWorkUtils;
import cn.welnetra.sudasignin.views.widgets.LakeLayout;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 签到主界面
 */
public class SignInFragment extends BaseFragment {
    private LakeLayout lakeLayout;
    /**
     * Set when a press starts the ripple and again whenever the failure toast is shown. It is the
     * start of the 3-second window that limits failure toasts.
     */
    private long lastTime;
    private long currentTime;
    /**
     * True while a sign-in request is pending. It is cleared on every response or failure, and
     * when no constId is saved.
     */
    private boolean hasSignIn = false;
    private HlbUnlock hlbUnlock;
    private Button btnSignIn;
    private Dialog signSuccessedDialog;            // 签到成功后的dialog
    private TextView signNameTextView;
    private TextView signCurrentWeekTextView;

    private static final String TAG = "SignInFragment" ;

    private int id ;                   // 课程id
    private String weekName;          // 周名
    private String section;           // 课程节数
    private String classroomName;     // 教室名称
    private String shortName;         // 课程简称
    private String currentWeek;       // 当前签到的周

    public static SignInFragment getInstance() {
        return new SignInFragment();
    }

    // 在fragment关联活动时创建HlbUnlock并处理验证结果
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created in onAttach, so it exists before onViewCreated installs the touch listener that
        // starts and stops it. Both callbacks switch to the UI thread before touching views.
        hlbUnlock = new HlbUnlock(getActivity(), new HlbUnlock.SuccessHandler() {
            // 验证成功返回
            @Override
            public void onSuccess(final AccountModel.AccountPOJO account) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Signs in only if hlbUnlock.getPress() is true when the success callback
                        // reaches the UI thread.
                        if (hlbUnlock.getPress()) {
                            sendSignInSuccessful();
                        }
                    }
                });
            }

            // 验证失败返回
            @Override
            public void onFailed() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        currentTime = System.currentTimeMillis();

                        // Failure callbacks are shown at most once per 3000 ms from lastTime. For
                        // a press at t=0, a failure at 2500 ms is ignored and the ripple keeps
                        // going. A failure at 3200 ms stops the ripple, shows the toast and moves
                        // lastTime to 3200. A further failure at 5000 ms is ignored, since only
                        // 1800 ms have passed.
                        if (currentTime-lastTime > 3000) {
                            lakeLayout.stopRippleAnimation();
                            Log.d(TAG, "测试：解锁验证失败");
                            currentTime = System.currentTimeMillis();
                            Log.d(TAG, "解锁验证失败的时间" + "==" + currentTime);
                            lastTime = currentTime;
                            Log.d(TAG, "开始点击签到的时间" + "==" + lastTime);
                            Toast.makeText(getContext(), "距离信号太远，请靠近尝试", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signin, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        APIHelper.getCurrentCourse(new Callback<SudaResponse.CurrentCourse>() {
            @Override
            public void onResponse(Call<SudaResponse.CurrentCourse> call, Response<SudaResponse.CurrentCourse> response) {
                // State changes only for a successful HTTP response that carries a course.
                // Otherwise the labels stay as they were and the button stays disabled.
                if (response.isSuccessful() && response.body().course != null) {
                    SudaResponse.CurrentCoursePOJO currentCourse = response.body().course;
                    id = currentCourse.id;
                    weekName = currentCourse.weekName;
                    section = currentCourse.section;
                    classroomName = currentCourse.classroomName;
                    shortName = currentCourse.shortName;
                    currentWeek = currentCourse.currentWeek;
                    signNameTextView.setText(currentCourse.name);
                    signCurrentWeekTextView.setText(currentWeek);

//                    保存constId至AccountModel
                    AccountModel.AccountPOJO account = AccountModel.get().load();
                    // The constId is stored in the saved account because sendSignInSuccessful
                    // reads it from there, not from a field of this fragment.
                    account.constId = currentCourse.constId;
                    AccountModel.get().save(account);
                    // The button turns on only after a current course arrives, so presses before
                    // then do nothing.
                    btnSignIn.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<SudaResponse.CurrentCourse> call, Throwable t) {
                // No toast once the fragment has left its activity.
                if (isAdded()) {
                    Toast.makeText(getActivity(), "获取当前课时数据失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only warns. The view setup below runs whether or not a network is present.
        if(!NetWorkUtils.isNetworkConnection(getActivity())){
            showNoNetWorkDialog();
        }
        signNameTextView = (TextView) view.findViewById(R.id.sign_name);
        signCurrentWeekTextView = (TextView) view.findViewById(R.id.sign_current_week);
        lakeLayout = (LakeLayout) view.findViewById(R.id.sign_in_lakelayout);

        btnSignIn = (Button) view.findViewById(R.id.sign_in_btn_start);
        // Disabled until onResume's course request succeeds.
        btnSignIn.setEnabled(false);
        btnSignIn.setOnTouchListener(new View.OnTouchListener() {
            // Kept per listener, and measured with elapsedRealtime, which counts from boot and
            // does not follow wall-clock changes.
            long clickTime = 0; // 用来记录上一次点击的时间

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Cancel and release both stop the check and the ripple, so holding the button is
                // what keeps the check running.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    hlbUnlock.stop();
                    lakeLayout.stopRippleAnimation();

                } else if (event.getAction() == MotionEvent.ACTION_UP) {                  // 松开
                    hlbUnlock.stop();
                    lakeLayout.stopRippleAnimation();

                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {                // 按下
                    long curClickTime = SystemClock.elapsedRealtime();      // 手机启动到现在的时间
                    // A press less than 1000 ms after the last accepted one is consumed and does
                    // nothing. With a press accepted at 5000, a press at 5600 is swallowed and one
                    // at 6000 is accepted.
                    if (curClickTime - clickTime >= 1000) {
                        clickTime = curClickTime;
                    } else {
                        return true;
                    }
                    // If start() returns false, the down event is not consumed here and no ripple
                    // starts.
                    if(hlbUnlock.start()){
                        // lastTime is reset only when a new ripple starts, so the failure-toast
                        // window counts from that press.
                        if (!lakeLayout.isRippleAnimationRunning()) {
                            lastTime = System.currentTimeMillis();
                            lakeLayout.startRippleAnimation();
                        }
                    }else{
                        return false;
                    }
                } else {
                    // Any other action, such as a move, is left to the button's own handling.
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Releases hlbUnlock when the view is torn down.
        super.onDestroyView();
        // 取消HLB
        hlbUnlock.destroy();
    }

    /**
     * 与服务端联系，签到
     */
    private synchronized void sendSignInSuccessful() {

        // Together with synchronized, the flag makes a second success do nothing while a request
        // is pending.
        if (!hasSignIn) {
            hasSignIn = true;
            AccountModel.SignInPOJO signInPOJO = new AccountModel.SignInPOJO();
            // 获取课程编号
            signInPOJO.constId = AccountModel.get().load().constId;
            // With no constId saved no request is sent, and hasSignIn is cleared so that a later
            // press can sign in once a constId has been saved.
            if (signInPOJO.constId == 0) {
                hasSignIn = false;
                return;
            }
            APIHelper.signin(signInPOJO, new Callback<SudaResponse>() {
                @Override
                public void onResponse(Call<SudaResponse> call, Response<SudaResponse> response) {
                    // Reloads the saved account so the history row carries the current student
                    // number.
                    AccountModel.AccountPOJO accountPOJO = AccountModel.get().load();
                    SignInHistory signInHistory = new SignInHistory();
                    signInHistory.sNo = accountPOJO.sno;
                    // Every response writes a history row: SIGN_OK only when the HTTP call
                    // succeeded and code is OK, otherwise SIGN_FAILED. The dialog and toasts show
                    // only while the fragment is still in its activity.
                    if (response.isSuccessful()) {
                        if (response.body().code == SudaResponse.Status.OK) {
                            signInHistory.status = SignInHistory.TABLE.SIGN_OK;
                            if (isAdded()) {
                                showDialog();                   // 显示签到成功的dialog
                            }
                        } else {
                            signInHistory.status = SignInHistory.TABLE.SIGN_FAILED;
                            if (isAdded()) {
                                Toast.makeText(getContext(), response.body().message,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        signInHistory.status = SignInHistory.TABLE.SIGN_FAILED;
                        if (isAdded()) {
                            // An HTTP error whose reason phrase is exactly "Internal Server Error"
                            // shows a fixed string resource. Any other reason phrase is shown as
                            // received.
                            if (response.message().equals("Internal Server Error")) {
                                Toast.makeText(getContext(), getActivity().getResources().getString(R.string.can_not_sign),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), response.message(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    // 数据库插入
                    DbBus.getDb().insert(SignInHistory.TABLE.NAME, signInHistory.toContentValues());
                    // Runs after every response, whatever the status: the ripple stops and the
                    // next success may sign in again.
                    lakeLayout.stopRippleAnimation();
                    hasSignIn = false;
                }

                // 错误回调
                @Override
                public void onFailure(Call<SudaResponse> call, Throwable t) {
                    // A network failure writes no history row; the toast text depends on whether
                    // the device is online, and none shows once the fragment has left its activity.
                    if (isAdded()) {
                        if (isNetworkConnection()) {
                            Toast.makeText(getContext(), getString(R.string.failed_sign_in_and_retry_plz),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.failed_network_connection),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    lakeLayout.stopRippleAnimation();
                    hasSignIn = false;
                }
            });
        }
    }

    /**
     * 检测网络连接情况
     */
    private boolean isNetworkConnection() {
        // Returns true only when there is an active network that is both available and connected.
        // No active network gives false.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isAvailable() && ni.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * 显示对话框
     */
    private void showDialog() {
        // Built once, on the first success, then reused. The click handler reads id, weekName,
        // section, classroomName and shortName when tapped, so it uses whatever values the latest
        // onResume stored.
        if (signSuccessedDialog == null) {
            signSuccessedDialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Dialog);
            signSuccessedDialog.setContentView(R.layout.dialog_sign);
            signSuccessedDialog.setCancelable(true);
            signSuccessedDialog.findViewById(R.id.dialog_search_sign_his).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SignHistoryActivity.class);
                    // Uses MyCourseFragment's keys, so the history screen is started the same way
                    // from either place.
                    intent.putExtra(MyCourseFragment.ID,id);
                    intent.putExtra(MyCourseFragment.WEEKNAME,weekName);
                    intent.putExtra(MyCourseFragment.SECTION,section);
                    intent.putExtra(MyCourseFragment.CLASSROOMNAME,classroomName);
                    intent.putExtra(MyCourseFragment.SHORTNAME,shortName);
                    startActivity(intent);
                    signSuccessedDialog.dismiss();
                }
            });
            signSuccessedDialog.show();
        } else {
            signSuccessedDialog.show();
        }
    }

}
