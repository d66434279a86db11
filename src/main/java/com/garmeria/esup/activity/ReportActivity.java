/*
 * Builds a report-viewer URL from a configured root and intent extras, then loads it in a WebView
 * with JavaScript and zoom enabled. The report parameter is a comma-separated list of name;value
 * pairs.
 */
package com.garmeria.esup.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garmeria.common.Logger;
import com.garmeria.esup.R;
import com.garmeria.esupcommon.EsupFactory;

import java.util.Locale;

public class ReportActivity extends AppCompatActivity {
    /**
     * Extra keys for starting this activity; onCreate reads the path, proc, district and user
     * extras.
     */
    public static final String EXTRA_REPORT_PATH = "extra.report.path";
    public static final String EXTRA_REPORT_PARAM = "extra.report.param";
    public static final String EXTRA_NID_PROC = "extra.nid.proc";
    public static final String EXTRA_NID_USER = "extra.nid.user";
    public static final String EXTRA_REPORT_DOMAIN = "extra.report.domain";
    public static final String EXTRA_DISTRICT = "extra.district";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, so this order is required.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_report);

        // Locale.US keeps the formatted URL independent of the device locale.
        String url = String.format(Locale.US
                , "%1$s?ReportPath=%2$s&ReportParameter="
                , EsupFactory.getConfigString("setting.root.report.viewer")
                , getIntent().getStringExtra(EXTRA_REPORT_PATH)
        );

        // Example: proc 12, district 3 and user 7 give
        // "ReportParameter=NidProc;12,District;3,TokenKey;,NIdUser;7". A missing extra is appended
        // as "null".
        url += "NidProc;" + getIntent().getStringExtra(EXTRA_NID_PROC) + ",";
        url += "District;" + getIntent().getStringExtra(EXTRA_DISTRICT) + ",";
        url += "TokenKey;" + ",";
        url += "NIdUser;" + getIntent().getStringExtra(EXTRA_NID_USER);

        Logger.log(url);
        final WebView webView = findViewById(R.id.web_view);

        // If the layout has no web_view, nothing is loaded and the screen stays empty.
        if (null != webView) {

            webView.setWebChromeClient(new WebChromeClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            // Starts at 100 percent scale; the built-in controls let the user zoom from there.
            webView.setInitialScale(100);
            webView.loadUrl(url);
       }
    }
}
