/*
 * Keeps titles and fragments in two parallel lists that addFragment always extends together. The
 * pager adapter built in onCreateView reads them by position, so tabs added before or after the
 * view exists both appear. showDialog and hideDialog store the wanted visibility in hidden, and
 * onStart applies it again because the dialog is shown on every start. Hiding does not dismiss, so
 * only a real dismiss calls MapDialogListener.onClose.
 */
package com.garmeria.map.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmeria.map.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog with one titled tab per added fragment. Tabs may be added before or after show(), and the dialog
 * can be hidden and shown again without losing its tabs.
 */
public class MapDialogFragment extends DialogFragment {

    public interface MapDialogListener {
        void onClose();
    }

    /**
     * Index i of titles is the tab title of fragments[i]; nothing removes entries, so both lists
     * keep the same size.
     */
    protected final List<String> titles = new ArrayList<>();
    protected final List<Fragment> fragments = new ArrayList<>();
    /**
     * Null until onCreateView; addFragment only notifies it once it exists.
     */
    protected FragmentPagerAdapter adapter;
    protected MapDialogListener mapDialogListener;
    /**
     * Wanted visibility, kept apart from the dialog so it outlives the dialog's own show on each
     * start.
     */
    protected boolean hidden;

    public void setMapDialogListener(MapDialogListener mapDialogListener) {
        this.mapDialogListener = mapDialogListener;
    }

    public void addFragment(String title, Fragment fragment) {
        titles.add(title);
        fragments.add(fragment);
        // Before the view exists, the new tab is picked up when the adapter is created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void showDialog() {
        hidden = false;
        // Before the dialog exists only the flag changes, and onStart applies it.
        if (getDialog() != null) {
            getDialog().show();
        }
    }

    public void hideDialog() {
        hidden = true;
        if (getDialog() != null) {
            getDialog().hide();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map_dialog, container, false);
        ViewPager viewPager = root.findViewById(R.id.viewpager);
        // Uses the child fragment manager, so the tab fragments belong to this dialog. getItem
        // hands back the same instances that were added instead of creating new ones.
        adapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        };
        viewPager.setAdapter(adapter);
        ((TabLayout) root.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Stretches the dialog window to the full screen on each start.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // DialogFragment shows its dialog on every start; a hidden one stays hidden
            if (hidden) {
                getDialog().hide();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Back, an outside touch or dismiss all end here, but hideDialog does not.
        super.onDismiss(dialog);
        if (mapDialogListener != null) {
            mapDialogListener.onClose();
        }
    }
}
