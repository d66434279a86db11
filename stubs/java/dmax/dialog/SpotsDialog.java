// Stand-in for dmax.dialog.SpotsDialog (com.github.d-max:spots-dialog 0.x), which no registry
// here serves. A progress dialog: an indeterminate progress bar under the given message, built in
// code instead of the library's animated spots layout.
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SpotsDialog extends AlertDialog {
    private final CharSequence message;

    public SpotsDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView text = new TextView(getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(message);
        layout.addView(text);
        layout.addView(new ProgressBar(getContext()));
        setContentView(layout);
        setCanceledOnTouchOutside(false);
    }
}
