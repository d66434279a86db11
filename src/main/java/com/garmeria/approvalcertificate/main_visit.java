/*
 * Tab screen for one record, built from the extras on its Intent. A documents tab hosting
 * ArchiveActivity is added when the document JSON is not empty, and a map tab hosting Map is
 * always added. The "com" values (resultCom, bizCodeCom, providerCom) fall back to the plain
 * values when resultCom is absent. An options menu, inflated only when setting.root.comision
 * equals "is", can add a second documents tab from the com values once. The archive service
 * address comes from setting.root.sc and is adjusted for the district when it contains "#".
 */
package com.garmeria.approvalcertificate;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import com.garmeria.approvalcertificate.Class.ApprovalCommon;
import com.garmeria.archive.ArchiveActivity;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.User;

import java.util.ArrayList;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class main_visit extends TabActivity {
    protected TabHost tabHost;
    public Cookie cookie;
    public User user;
    /**
     * Config flag compared with "is" to enable the com menu; it must not be null when the menu is
     * built or used.
     */
    public String comision;
    public String nosazicode;
    String resultCom, bizCodeCom, providerCom;
    private String archiveBizCode;
    String archiveBizCodeService;
    private String archiveService;
    String district;
    boolean archiveCom = false;
    /**
     * Cleared after the first menu selection, so the com tab can be added at most once.
     */
    boolean enableComMenu = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comision = EsupFactory.getConfigString("setting.root.comision");
        resultCom = getIntent().getStringExtra("resultCom");
        bizCodeCom = getIntent().getStringExtra("bizCodeCom");
        providerCom = getIntent().getStringExtra("providerCom");
        String result = getIntent().getStringExtra("result");

        String bizCode = getIntent().getStringExtra("bizCode");
        nosazicode = getIntent().getStringExtra("nosazicode");
        archiveBizCode = getIntent().getStringExtra("archiveBizCode");
        archiveService = getIntent().getStringExtra("archiveService");
        String provider = getIntent().getStringExtra("provider");
        district = getIntent().getStringExtra("district");

        String tmpArchiveBizCodeService = EsupFactory.getConfigString("setting.root.sc");

        if (tmpArchiveBizCodeService != null && tmpArchiveBizCodeService.contains("#")) {
            // When the configured address contains "#", ApprovalCommon.getDistrictAddress builds
            // it using the district, which must then be an integer string.
            archiveBizCodeService = ApprovalCommon.getDistrictAddress(tmpArchiveBizCodeService, Integer.parseInt(district));
        } else {
            archiveBizCodeService = tmpArchiveBizCodeService;
        }

        // The user and cookie come back from the string forms MainActivity put under the same
        // keys.
        user = GsonUtil.createGson().fromJson(getIntent().getStringExtra("com.garmeria.esup.EXTRA_USER"), User.class);
        cookie = HttpUtil.deserializeCookie(getIntent().getStringExtra("com.garmeria.esup.EXTRA_COOKIE"));
        // Only a missing resultCom triggers the fallback, and then all three com values are copied
        // together.
        if (resultCom == null) {
            resultCom = result;
            bizCodeCom = bizCode;
            providerCom = provider;
        }

        tabHost = getTabHost();
        if (archiveCom) {
            if (!resultCom.equals("")) {
                setArchiveTab(bizCodeCom, resultCom, providerCom);
            }
        } else {
            // Null or empty result text adds no documents tab.
            if (!TextUtils.isEmpty(result)) {
                setArchiveTab(bizCode, result, provider);
            }
        }
        // The map tab is always added, last, so it follows the documents tab when one exists.
        setMapTab(district, bizCode);
    }

    protected void setArchiveTab(String bizcode, String result, String provider) {
        TabHost.TabSpec spec = tabHost.newTabSpec(bizcode);
        spec.setIndicator("اسناد");
        Intent intent = new Intent(this, ArchiveActivity.class);

        // Invalid JSON leaves jsonArr null, so len is 0. The toast is shown, and the tab is still
        // added with an empty list.
        JSONArray jsonArr = null;
        try {
            jsonArr = new JSONArray(result);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        final ArrayList<String> stringArrayList = new ArrayList<>();
        int len = jsonArr != null ? jsonArr.length() : 0;

        if (len == 0) {
            Toast.makeText(main_visit.this, getResources().getString(R.string.message_error_no_files), Toast.LENGTH_SHORT).show();
        }
        // Each element must be an object with NidFile. Failing elements are printed and skipped;
        // for example, [{"NidFile":"a"},{}] gives ["a"].
        for (int i = 0; i < len; i++) {
            JSONObject jo = null;
            try {
                jo = jsonArr.getJSONObject(i);
                stringArrayList.add(jo.getString("NidFile"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        intent.putStringArrayListExtra("arg_image_names", stringArrayList);
        intent.putExtra("arg_image_provider", provider);
        intent.putExtra("arg_domain_name", "ApprovalCertificate");
        intent.putExtra("arg_biz_code", bizcode);
        // The same key is set again below, and the Intent keeps the last value.
        intent.putExtra("arg.user.compact", getIntent().getStringExtra("com.garmeria.esup.EXTRA_USER"));
        // Both keys receive the same district-resolved service address.
        intent.putExtra("arg_sc_json", archiveBizCodeService);
        intent.putExtra("get_archive_bizcode", archiveBizCodeService);

        // A second set of keys repeats the provider, domain and biz code under other names.
        intent.putExtra("Cookie", HttpUtil.serializeCookie(cookie));
        intent.putExtra("image_provider", provider);
        intent.putExtra("domain", "ApprovalCertificate");
        intent.putExtra("BizCode", bizcode);
        intent.putExtra("arg.user.compact", Utils.compactUserInstance(user));
        // Requires a user restored from EXTRA_USER in onCreate.
        intent.putExtra("arg.profile.id", user.getGUID().toString());

        intent.putExtra("archiveBizCode", archiveBizCode);
        // ArchiveActivity receives the archive service root with "getimages/" appended.
        intent.putExtra("archive_service", archiveService + "getimages/");
        spec.setContent(intent);
        tabHost.addTab(spec);
    }

    private void setMapTab(String district, String bizcode) {
        TabHost.TabSpec spec = tabHost.newTabSpec("2");
        spec.setIndicator("نقشه");
        Intent intent = new Intent(this, Map.class);
        intent.putExtra("bizCode", bizcode);
        intent.putExtra("DISTRICT1", district);
        intent.putExtra("nosazicode", nosazicode);
        // The initial map position is passed only when both latitude and longitude are configured,
        // and both must parse as doubles.
        String mapInitLatitude = EsupFactory.getConfigString("setting.map.init.lat");
        String mapInitLongitude = EsupFactory.getConfigString("setting.map.init.lng");

        if (!TextUtils.isEmpty(mapInitLatitude) && !TextUtils.isEmpty(mapInitLongitude)) {
            intent.putExtra("com.garmeria.map.EXTRA_LAT", Double.parseDouble(mapInitLatitude));
            intent.putExtra("com.garmeria.map.EXTRA_LNG", Double.parseDouble(mapInitLongitude));
        }
        spec.setContent(intent);
        tabHost.addTab(spec);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The com menu is inflated only when the flag is "is". Returning true still shows the
        // menu, even when it is empty.
        if (comision.equals("is")) {
            inflater.inflate(R.menu.menu_approval_com, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Adds the com documents tab at most once. A missing resultCom and the literal text "null"
        // both mean no com documents.
        if (item.getItemId() == R.id.archiveCom && comision.equals("is") && enableComMenu && resultCom != null && !resultCom.equals("null")) {
            setArchiveTab(bizCodeCom, resultCom, providerCom);
        }
        // Any menu selection clears the flag, including other items and cases where no tab was
        // added.
        enableComMenu = false;
        return super.onOptionsItemSelected(item);
    }


}
