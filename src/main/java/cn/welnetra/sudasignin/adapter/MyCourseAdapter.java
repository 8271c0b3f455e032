/*
 * Binds a list of courses to RecyclerView rows showing short name, weekday, section and classroom.
 * Each holder records the adapter position it was last bound to. A click on its root view forwards
 * that position to an optional OnRecyclerViewListener set by the caller. refreshUi swaps in a new
 * list and redraws every row.
 */
package cn.welnetra.sudasignin.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welnetra.sudasignin.R;
import cn.welnetra.sudasignin.networks.SudaResponse;

import java.util.List;

public class MyCourseAdapter extends RecyclerView.Adapter {
    private List<SudaResponse.CoursePOJO> courseList;
    private OnRecyclerViewListener onRecyclerViewListener;
    public MyCourseAdapter(List<SudaResponse.CoursePOJO> courseList) {
        this.courseList = courseList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating without a parent drops the layout's own root params, so full-width,
        // wrap-height params are set by hand on the next lines.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_course, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new CourseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        CourseViewHolder viewHolder = (CourseViewHolder) holder;
        // Saved on every bind because recycled holders move between positions, and the click
        // handler reads this value rather than asking the adapter.
        viewHolder.position = position;

        final SudaResponse.CoursePOJO course = courseList.get(position);
        // A null entry skips the text updates, so a recycled holder keeps showing the previous
        // course it displayed.
        if(course!=null) {
            // 设置数据
            viewHolder.courseNameTextView.setText(course.shortName);
            viewHolder.courseDayTextView.setText(course.weekName);
            viewHolder.courseClassTextView.setText(course.section);
            viewHolder.courseLocTextView.setText(course.classroomName);
        }
    }

    @Override
    public int getItemCount() {
        return courseList.size();
    }

    class CourseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView courseNameTextView;
        public TextView courseDayTextView;
        public TextView courseClassTextView;
        public TextView courseLocTextView;
        public View RootView;
        public int position;

        public CourseViewHolder(View itemView) {
            super(itemView);
            courseNameTextView = (TextView) itemView.findViewById(R.id.item_course_name);
            courseDayTextView = (TextView) itemView.findViewById(R.id.item_course_day);
            courseClassTextView = (TextView) itemView.findViewById(R.id.item_course_class);
            courseLocTextView = (TextView) itemView.findViewById(R.id.item_course_loc);

            RootView = itemView.findViewById(R.id.item_course_root);
            RootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, clicks on a row do nothing.
            if (onRecyclerViewListener != null)
                onRecyclerViewListener.onItemClick(position);
        }
    }

    /**
     * Replaces the reference instead of copying, so the caller's list becomes the backing list; a
     * null or empty list is ignored and the old rows stay.
     */
    public void refreshUi(List<SudaResponse.CoursePOJO> courseList) {
        if(courseList!=null&&courseList.size()>0) {
            this.courseList = courseList;
            notifyDataSetChanged();
        }
    }

    /**
     * Receives the position that was stored in the tapped row's holder at its last bind.
     */
    public interface OnRecyclerViewListener {
        void onItemClick(int position);
    }

    public  void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }
}
