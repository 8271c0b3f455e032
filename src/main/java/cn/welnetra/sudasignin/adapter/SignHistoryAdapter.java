/*
 * Shows sign-in history records as rows with the week text and a signed marker. The adapter holds
 * the list it was constructed with, not a copy, so the owner's list and this one are the same
 * object. refreshUi refills that object in place and redraws.
 */
package cn.welnetra.sudasignin.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.welnetra.sudasignin.R;
import cn.welnetra.sudasignin.networks.SudaResponse;

import java.util.List;

public class SignHistoryAdapter extends RecyclerView.Adapter{
    private List<SudaResponse.SignHistory> signHistoryList;

    public SignHistoryAdapter(List<SudaResponse.SignHistory> signHistoryLists) {
        signHistoryList = signHistoryLists;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so the lost root layout params are replaced with full-width,
        // wrap-height ones below.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sign_histroy, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new SignViewHolder(view);
    }

    /**
     * An empty argument leaves the current rows; otherwise the held list is cleared before
     * copying, so passing the held list itself would leave it empty.
     */
    public void refreshUi(List<SudaResponse.SignHistory> signHistoryList) {
        if(signHistoryList.size()>0) {
            this.signHistoryList.clear();
            this.signHistoryList.addAll(signHistoryList);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SignViewHolder viewHolder = (SignViewHolder) holder;

        SudaResponse.SignHistory signHistory = signHistoryList.get(position);
        if(signHistory!=null) {
            viewHolder.weekNameTextView.setText(signHistory.week);
            // Only a created value of exactly "0" hides the marker; both branches set visibility
            // because a recycled holder keeps its last state.
            if(signHistory.created.equals("0")){
                viewHolder.signedImageView.setVisibility(View.GONE);
            }else{
                viewHolder.signedImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return signHistoryList.size();
    }

    class SignViewHolder extends RecyclerView.ViewHolder {
        public TextView weekNameTextView;
        public ImageView signedImageView;

        public SignViewHolder(View itemView) {
            super(itemView);
            weekNameTextView = (TextView) itemView.findViewById(R.id.item_sign_history_day);
            signedImageView = (ImageView) itemView.findViewById(R.id.item_sign_history_signed_iv);
        }
    }
}
