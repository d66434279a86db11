/*
 * Lists users or groups in a RecyclerView with one checkbox per row. Checking a row stores its id
 * in checkedId and passes the id to the callback, with a flag telling whether getUserGroup is
 * positive. Each bind sets the checkbox from checkedId, so a recycled row shows the check of the
 * item it now holds.
 */
package com.garmeria.esup.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeria.esup.R;
import com.garmeria.esupcommon.contracts.AssingTaskModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

public class SendToUserAdapter extends RecyclerView.Adapter<SendToUserAdapter.UserViewHolder> {
    /**
     * The constructor replaces this empty list with the caller's list itself, so later changes to
     * that list show up here.
     */
    private List<AssingTaskModel.SelectUserGroup> selectUserGroups = new ArrayList<>();
    private Cookie cookie;
    private OnClickCallBack onClickCallBack;
    /** The id of the row last checked, the one reported. */
    private String checkedId;

    public SendToUserAdapter(List<AssingTaskModel.SelectUserGroup> selectUserGroups, Cookie cookie, OnClickCallBack onClickCallBack) {
        this.selectUserGroups = selectUserGroups;
        this.cookie = cookie;
        this.onClickCallBack = onClickCallBack;
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_send, null);
        return new UserViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {

        AssingTaskModel.SelectUserGroup selectUserGroup = selectUserGroups.get(position);
        holder.txvName.setText(selectUserGroup.getTitle());
        // A recycled row shows the check of the item it now shows, not of the one before.
        holder.chbox.setOnCheckedChangeListener(null);
        // Checked only when the ids match; while checkedId is null, no row is checked.
        holder.chbox.setChecked(checkedId != null && checkedId.equals(selectUserGroup.getId()));
        holder.chbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Unchecking does nothing: checkedId keeps its value and the callback is not
                // called.
                if (checked) {
                    checkedId = selectUserGroup.getId();
                    // The flag is a comparison with zero, for example getUserGroup 2 reports true,
                    // while 0 or a negative value reports false.
                    onClickCallBack.onClick(selectUserGroup.getId(),selectUserGroup.getUserGroup()>0);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return selectUserGroups.size();
    }

    /**
     * Holds the row views, looked up once per inflated row.
     */
    class UserViewHolder extends RecyclerView.ViewHolder {

        private TextView txvName;
        private ImageView imvUser;
        private CheckBox chbox;

        public UserViewHolder(View itemView) {
            super(itemView);
            txvName = itemView.findViewById(R.id.txv_name);
            imvUser = itemView.findViewById(R.id.imv_user);
            chbox = itemView.findViewById(R.id.chbox);

        }
    }

    /**
     * Receives the id of the row just checked and whether its getUserGroup value is above zero.
     */
    public interface OnClickCallBack {
        void onClick(String id, boolean isUserGroup);
    }
}
