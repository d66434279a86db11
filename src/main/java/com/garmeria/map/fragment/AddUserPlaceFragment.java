/*
 * Reads a UserPlace from the JSON fragment argument and shows a form with a name field. Pressing
 * send copies the typed name into that place and runs AddUserPlaceTask on the thread-pool
 * executor, with the inherited cookie, user and permissions. A progress dialog blocks the screen
 * until the task's callback runs. A non-empty result calls the listener's onSuccess; otherwise an
 * error toast is shown.
 */
package com.garmeria.map.fragment;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.garmeria.common.ToastEx;
import com.garmeria.esupcommon.fragments.BaseFragment;
import com.garmeria.esupcommon.tasks.BaseAsyncTask;
import com.garmeria.map.R;
import com.garmeria.map.contract.UserPlace;
import com.garmeria.map.task.AddUserPlaceTask;

public class AddUserPlaceFragment extends BaseFragment {
    /**
     * Fragment argument
     */
    public static final String ARG_USER_PLACE = "arg.user.place";
    /**
     * Add user place listener
     */
    protected AddUserPlaceListener addUserPlaceListener;
    /**
     * User place
     */
    protected UserPlace userPlace;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Get argument
        Gson gson = new Gson();
        // The argument must hold a UserPlace as JSON. userPlace is parsed again on each
        // onCreateView, so the send button always edits the object from the current view.
        userPlace = gson.fromJson(getArguments().getString(ARG_USER_PLACE), UserPlace.class);

        // View
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.fragment_map_user_places_add,
                container, false);
        EditText name = root.findViewById(R.id.name);

        // Send
        root.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress
                ProgressDialog progressDialog = ProgressDialog.show(getContext(), "",
                        "ارسال اطلاعات", true, false);

                // Send
                userPlace.setPlaceName(name.getText().toString());
                new AddUserPlaceTask(cookie, user, getPermissions(), userPlace,
                        new BaseAsyncTask.Callbacks<UserPlace[]>() {
                    @Override
                    public void onComplete(UserPlace[] userPlaces, int error) {
                        // Dismissing first closes the dialog on both the success and the failure
                        // path.
                        progressDialog.dismiss();
                        // Success depends only on a non-null, non-empty array, and the error code
                        // is not read. The toast on failure is skipped when getContext() is null.
                        if (userPlaces != null && userPlaces.length > 0) {
                            // With no listener set, a successful save gives no feedback at all.
                            if (addUserPlaceListener != null)
                                addUserPlaceListener.onSuccess();
                        } else if (getContext() != null)
                            ToastEx.show(getContext(), "خطا در ذخیره سازی");
                    }
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        return root;
    }

    public void setAddUserPlaceListener(AddUserPlaceListener addUserPlaceListener) {
        this.addUserPlaceListener = addUserPlaceListener;
    }

    /**
     * The interface is package-private, so only types in this package can implement it.
     */
    interface AddUserPlaceListener {
        void onSuccess();
    }
}
