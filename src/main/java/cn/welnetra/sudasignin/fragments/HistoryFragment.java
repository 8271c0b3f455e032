/*
 * Shows the current account's sign-in history as a list, newest first. onAttach creates the
 * adapter, and onViewCreated binds it to a RecyclerView. onResume subscribes to a database query
 * for the stored student number; its results are delivered on the main thread and replace the
 * adapter's whole list. onPause unsubscribes, so results reach the list only between onResume and
 * onPause, and each resume starts a fresh subscription.
 */
package cn.welnetra.sudasignin.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.welnetra.sudasignin.R;
import cn.welnetra.sudasignin.db.DbBus;
import cn.welnetra.sudasignin.db.models.SignInHistory;
import cn.welnetra.sudasignin.models.AccountModel;
import cn.welnetra.sudasignin.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * 签到历史记录碎片类
 * **/
public class HistoryFragment extends Fragment {

    public static HistoryFragment getInstance(){

        return new HistoryFragment();
    }

    private HistoryAdapter adapter;//历史记录适配器对象
    /**
     * The single parameter is the student number as a string. Rows are sorted by time_stamp
     * descending, so the latest sign-in lands at position 0.
     */
    public final static String QUERY_LIST="SELECT * FROM sign_in_history WHERE student_no =? ORDER BY time_stamp DESC";
    /**
     * Set in onResume and cancelled in onPause, so onPause relies on onResume having run first.
     */
    private Subscription queryList;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The adapter is created at attach time, before any view exists. onViewCreated then binds
        // this same adapter whenever the view is created.
        adapter=new HistoryAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_history,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView=(RecyclerView)view.findViewById(R.id.history_list);
//        设置线性显示的方式
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
//        设置动画
        recyclerView.setItemAnimator(new DefaultItemAnimator());
//        设置分割线
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(),DividerItemDecoration.VERTICAL));
//        绑定适配器
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

//        订阅查询事件
        queryList();
    }

    @Override
    public void onPause() {
        super.onPause();

//        取消查询事件订阅
        queryList.unsubscribe();
    }


    /**
     * 查询所有签到历史事件
     */
    private void queryList(){

//        通过本地缓存得到当前用户的信息
        AccountModel.AccountPOJO accountPOJO=AccountModel.get().load();
//        创建数据库的查询事件
        String studentNo=String.valueOf(accountPOJO.sno);
        // Loads the saved account, converts its sno to a string for the bind argument, and maps
        // each result row to a SignInHistory through DbBus.SIGN_MAPPER.
        queryList=DbBus.getDb().createQuery(SignInHistory.TABLE.NAME,QUERY_LIST,studentNo).mapToList(DbBus.SIGN_MAPPER)//将所有查询结果作为list集合返回
                .observeOn(AndroidSchedulers.mainThread())//查询结果在主线程返回
                .subscribe(new Action1<List<SignInHistory>>() {
                    @Override
                    public void call(List<SignInHistory> signInHistoryList) {//对数据库查询结果进行订阅
                        // Each emitted list replaces the adapter's data in full; nothing is
                        // merged.
                        adapter.updateAll(signInHistoryList);//更新适配器
                    }
                });
    }

    /**
     * 适配器类
     */
    private class HistoryAdapter extends RecyclerView.Adapter<ViewHolder>{

        /**
         * Starts empty, so getItemCount returns 0 until the first query result arrives.
         */
        private List<SignInHistory> dataList=new ArrayList<>();
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
//            创建签到记录的item的view对象
            View view=LayoutInflater.from(getContext()).inflate(R.layout.item_history,parent,false);

//            返回一个ViewHolder对象
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
//            通过position得到签到记录对象
            SignInHistory history=dataList.get(position);

//            根据数据库中签到记录的模型设置UI的值
            holder.tvSno.setText(String.valueOf(position));
            // The field named tvSname receives the student number. tvSno, just above, shows the
            // zero-based row position, so the top row reads 0.
            holder.tvSname.setText(history.sNo);
            holder.tvTimeStamp.setText(TimeHelper.getShowTime(history.timeStamp));
            // SIGN_OK shows success; any other value, including the SIGN_FAILED written on failure,
            // shows failure.
            holder.tvStatus.setText(history.status==SignInHistory.TABLE.SIGN_OK? "成功":"失败");
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        void updateAll(List<SignInHistory> dataList){

            // Keeps a reference to the given list without copying it, then redraws every row.
            this.dataList=dataList;
//            整体绑定数据集，显示在UI上
            notifyDataSetChanged();
        }
    }

    /**
     * RecyclerView的ViewHolder类
     */
    private class ViewHolder extends RecyclerView.ViewHolder{

        /**
         * Looked up once per item view in the constructor, so binding only sets text.
         */
        TextView tvSno,tvSname,tvTimeStamp,tvStatus;

        /**
         * 初始化ViewHolder对象
         */
        ViewHolder(View itemView) {
            super(itemView);
            tvSno=(TextView)itemView.findViewById(R.id.student_no);
            tvSname=(TextView)itemView.findViewById(R.id.student_name);
            tvStatus=(TextView)itemView.findViewById(R.id.status);
            tvTimeStamp=(TextView)itemView.findViewById(R.id.time_stamp);

        }

    }

}
