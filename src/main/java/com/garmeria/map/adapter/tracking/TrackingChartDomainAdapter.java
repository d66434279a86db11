/*
 * Shows a list of chart domains, each a name with a check box, and keeps a running list of the
 * ones the user has ticked. Each bind fills the row from the domain's name and selected flag, then
 * installs a callback that the holder calls on a click or long press of the check box. The
 * callback sets the domain's selected flag, adds the domain to checkedDomains or removes it, and
 * hands the whole list to CheckedInterface, which must be set before the first tap.
 */
package com.garmeria.map.adapter.tracking;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garmeria.map.R;
import com.garmeria.map.contract.tracking.ChartDomain;

import java.util.ArrayList;

public class TrackingChartDomainAdapter extends RecyclerView.Adapter {

    ArrayList<ChartDomain> domains = new ArrayList<>();
    /**
     * Starts empty, so domains that arrive already flagged as selected are listed here only once
     * the user taps them in this adapter.
     */
    ArrayList<ChartDomain> checkedDomains = new ArrayList<>();
    CheckedInterface checkedInterface;

    public TrackingChartDomainAdapter(ArrayList<ChartDomain> domains) {
        this.domains = domains;
    }

    public void setCheckedInterface(CheckedInterface checkedInterface) {
        this.checkedInterface = checkedInterface;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_map_chart_domain_domain, null);
        return new RecyclerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int boundPosition) {

        final ChartDomain domain = domains.get(boundPosition);

        if (viewHolder instanceof RecyclerViewHolder) {
            RecyclerViewHolder holder = (RecyclerViewHolder) viewHolder;
            holder.domainName.setText(domain.getDomain());
            holder.checkBox.setChecked(domain.isSelected());

            // The callback looks the domain up by the position the holder reports at click time
            // rather than by boundPosition, so it follows the row if items move after binding.
            holder.setItemClickListener((v, position) -> {
                CheckBox cb = (CheckBox) v;
                ChartDomain checkedDomain = domains.get(position);

                // On a plain click the check box has already toggled before onClick runs, so
                // isChecked is the new state; a long press does not toggle it.
                if (cb.isChecked()) {
                    checkedDomain.setSelected(true);
                    // A long press reports a box that is already checked, so it is added once.
                    if (!checkedDomains.contains(checkedDomain))
                        checkedDomains.add(checkedDomain);
                    checkedInterface.checkedDomain(checkedDomains);

                } else if (!cb.isChecked()) {
                    checkedDomain.setSelected(false);
                    checkedDomains.remove(checkedDomain);
                    checkedInterface.checkedDomain(checkedDomains);

                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list passed to the constructor shows as an empty list.
        return domains == null ? 0 : domains.size();
    }

    private static class RecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView domainName;
        public CheckBox checkBox;
        public ItemClickListener itemClickListener;

        public RecyclerViewHolder(@NonNull View itemView) {
            super(itemView);

            domainName = itemView.findViewById(R.id.tv_domain_name);
            checkBox = itemView.findViewById(R.id.chb_domain);
            checkBox.setOnClickListener(this);
            checkBox.setOnLongClickListener(this);

        }

        void setItemClickListener(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            itemClickListener.onItemClick(v, getAdapterPosition());
            // Returning true consumes the long press, so no ordinary click follows it and the box
            // keeps its state.
            return true;
        }

        interface ItemClickListener {
            void onItemClick(View v, int position);
        }

    }

    public interface CheckedInterface {
        public void checkedDomain(ArrayList<ChartDomain> domains);
    }
}
