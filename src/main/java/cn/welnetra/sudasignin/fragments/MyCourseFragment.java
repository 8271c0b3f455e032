/*
 * Lists the user's courses and opens a course's sign-in history when a row is tapped. The fragment
 * owns courseList, passes it to MyCourseAdapter, and calls refreshUi or notifyDataSetChanged after
 * changing it. On view creation it warns if offline and clears any old entries, then always
 * requests the courses. The response callback rebuilds the list. onItemClick reads the tapped
 * entry and passes its id, week, section, classroom and short name to SignHistoryActivity under
 * the key constants declared here.
 */
package cn.welnetra.sudasignin.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.welnetra.sudasignin.R;
import cn.welnetra.sudasignin.activities.SignHistoryActivity;
import cn.welnetra.sudasignin.adapter.MyCourseAdapter;
import cn.welnetra.sudasignin.networks.APIHelper;
import cn.welnetra.sudasignin.networks.SudaResponse;
import cn.welnetra.sudasignin.utils.NetWorkUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 我的课程界面
 */
public class MyCourseFragment extends BaseFragment implements MyCourseAdapter.OnRecyclerViewListener{
    /**
     * Intent extra keys used here and by SignInFragment when starting SignHistoryActivity.
     */
    public static final String ID = "id" ;
    public static final String WEEKNAME = "weekName";
    public static final String SECTION = "section";
    public static final String CLASSROOMNAME = "classroomName";
    public static final String SHORTNAME = "shortName";


    private RecyclerView myCourseRecylerView;           // 显示课程
    private MyCourseAdapter myCourseAdapter;            // 课程适配器
    private List<SudaResponse.CoursePOJO> courseList;   //数据集

    public MyCourseFragment() {
        // Created in the constructor so the list exists, empty, before any view setup or network
        // callback uses it.
        courseList = new ArrayList<>();
    }


    public static MyCourseFragment newInstance() {
        Bundle args = new Bundle();
        MyCourseFragment fragment = new MyCourseFragment();
        // The arguments bundle is empty, and nothing in this class reads it.
        fragment.setArguments(args);
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mycourse,container,false);  // false 是否要添加到container中
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 初始化列表
        myCourseRecylerView = (RecyclerView) view.findViewById(R.id.my_courser_recyclerview);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        myCourseRecylerView.setLayoutManager(layoutManager);
        // Built on every view creation with the fragment's long-lived courseList, and the fragment
        // registers itself as the click listener.
        myCourseAdapter = new MyCourseAdapter(courseList);
        myCourseAdapter.setOnRecyclerViewListener(this);           //  给适配器设置点击监听器
        myCourseRecylerView.setAdapter(myCourseAdapter);

        // When offline, the dialog is shown and stale entries are cleared. The course request
        // below is still sent either way.
        if(!NetWorkUtils.isNetworkConnection(getActivity())){
            showNoNetWorkDialog();
            if(courseList.size()>0){
                courseList.clear();
                myCourseAdapter.refreshUi(courseList);
            }
        }

        // 将课程添加到课程列表里
        APIHelper.getCourses(new Callback<SudaResponse.Course>() {
            @Override
            public void onResponse(Call<SudaResponse.Course> call, Response<SudaResponse.Course> response) {
                // Old entries are cleared on every response, even one with no courses, and the
                // adapter, which shares the list, is told at once.
                if(courseList.size()>0){
                    courseList.clear();
                    myCourseAdapter.notifyDataSetChanged();
                }
                // Courses are added only when the body and its list are non-null and non-empty,
                // and null entries are skipped. For example, a list of [a, null, b] gives two
                // rows.
                if(response.body() != null && response.body().courses != null && response.body().courses.size()>0){
                    int size = response.body().courses.size();
                    for(int i = 0;i<size;i++){
                        SudaResponse.CoursePOJO coursePOJO = response.body().courses.get(i);
                        if(coursePOJO != null){
                            courseList.add(coursePOJO);
                        }
                    }
                    myCourseAdapter.refreshUi(courseList);
                }
            }

            // A failed request leaves courseList as it was and shows nothing.
            @Override
            public void onFailure(Call<SudaResponse.Course> call, Throwable t) {
            }
        });
    }


    @Override
    public void onItemClick(int position) {
        // The check rules out only an empty list. position is used as given to index courseList.
        if(courseList.size() > 0){
            Intent intent = new Intent(getActivity(),SignHistoryActivity.class);
            intent.putExtra(ID, courseList.get(position).id);
            intent.putExtra(WEEKNAME, courseList.get(position).weekName);
            intent.putExtra(SECTION, courseList.get(position).section);
            intent.putExtra(CLASSROOMNAME, courseList.get(position).classroomName);
            intent.putExtra(SHORTNAME, courseList.get(position).shortName);
            startActivity(intent);
        }
    }

}
