/*
 * Shows one course's details above its sign-in history list. The course fields arrive as intent
 * extras and are copied into header text views. The course id is sent to APIHelper.getSignHistory,
 * and the asynchronous reply fills a list that SignHistoryAdapter also holds, so the RecyclerView
 * redraws from that same list object. The back button only finishes the activity.
 */
package cn.welnetra.sudasignin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.welnetra.sudasignin.R;
import cn.welnetra.sudasignin.adapter.SignHistoryAdapter;
import cn.welnetra.sudasignin.networks.APIHelper;
import cn.welnetra.sudasignin.networks.SudaResponse;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignHistoryActivity extends AppCompatActivity {
    private TextView weekNameTextView;//星期几
    private TextView sectionTextView;//第几节课
    private TextView classRoomNameTextView;//教室
    private TextView shortNameTextView;//课程名称
    /**
     * Stays -1 until initView reads the "id" extra, and -1 is also the value sent to the server
     * when that extra is absent.
     */
    private int id = -1;//课程id
    private SignHistoryAdapter signHistoryAdapter;
    private RecyclerView signedHistoryRecyclerView;//签到历史
    private List<SudaResponse.SignHistory> signHistoryList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_history);
        initView();
    }

    private void initView() {

        //获取数据
        Intent intent = getIntent();
        id = intent.getIntExtra("id",-1);
        String weekName = intent.getStringExtra("weekName");
        String section = intent.getStringExtra("section");
        String classroomName = intent.getStringExtra("classroomName");
        String shortName = intent.getStringExtra("shortName");

        weekNameTextView = findViewById(R.id.sign_history_weekname);
        sectionTextView = findViewById(R.id.sign_history_section);
        classRoomNameTextView = findViewById(R.id.sign_history_classroomname);
        shortNameTextView = findViewById(R.id.sign_history_shortname);

        weekNameTextView.setText(weekName);
        sectionTextView.setText(section);
        classRoomNameTextView.setText(classroomName);
        shortNameTextView.setText(shortName);

        signedHistoryRecyclerView = findViewById(R.id.signed_history_recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        signedHistoryRecyclerView.setLayoutManager(layoutManager);

        // The adapter keeps this very list object rather than a copy, so whatever signHistoryList
        // holds is what the RecyclerView shows.
        signHistoryAdapter = new SignHistoryAdapter(signHistoryList);
        signedHistoryRecyclerView.setAdapter(signHistoryAdapter);
        // The request runs asynchronously, so until it answers the list is empty and no rows are
        // drawn.
        APIHelper.getSignHistory(new Callback<List<SudaResponse.SignHistory>>() {
            @Override
            public void onResponse(Call<List<SudaResponse.SignHistory>> call,
                                   Response<List<SudaResponse.SignHistory>> response) {

                if(response.isSuccessful()){
                    // A missing or empty body leaves the rows already shown instead of clearing
                    // the screen.
                    if(response.body()!=null&&response.body().size()>0){
                        signHistoryList.clear();
                        signHistoryList.addAll(response.body());

                        // refreshUi clears the adapter's list, which is signHistoryList itself,
                        // then refills it from the body and notifies the view, so each record
                        // appears exactly once.
                        signHistoryAdapter.refreshUi(response.body());
                    }
                }
            }

            // Failures are ignored, so the list keeps whatever it already showed, which is empty
            // on the first load.
            @Override
            public void onFailure(Call<List<SudaResponse.SignHistory>> call,
                                  Throwable t) {

            }
        },id);

        findViewById(R.id.im_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
