/*
 * Runs the approval-certificate lookup screen. A process code can arrive from an NFC tag, a QR
 * scan, five typed GUID fields or a typed request id. Each path ends in a chain of async tasks:
 * process or task info yields the nosazi code and its district, then the archive images, then
 * optionally the commission images, and finally startTabActivity opens main_visit with everything
 * collected. The chain passes data through shared fields (bizCodeAr, resultAr, bizCodeCo,
 * resultCo, nosazicode, dist, cookie) rather than arguments, so each step relies on the fields set
 * by the one before it.
 */
package com.garmeria.approvalcertificate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garmeria.approvalcertificate.Class.ApprovalCommon;
import com.garmeria.approvalcertificate.tasks.GetBizCode;
import com.garmeria.approvalcertificate.tasks.GetImages;
import com.garmeria.approvalcertificate.tasks.GetProcessInfo;
import com.garmeria.approvalcertificate.tasks.GetTaskInfo;
import com.garmeria.archive.task.GetArchiveBizCodeTask;
import com.garmeria.common.CryptoUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.Utils;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.views.NosaziCodeView;

import dmax.dialog.SpotsDialog;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends Activity {

    private static final int MY_PERMISSIONS_ACCESS_FINE_LOCATION = 1;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 2;

    public static final String
            SETTING_ROOT_COMISION        = "setting.root.comision",
            SETTING_ROOT_BIZCODCOM       = "setting.root.bizcodcom",
            SETTING_ROOT_URBAN           = "setting.root.urban",
            SETTING_ROOT_ARCHIVECOM      = "setting.root.archiveCom";

    /**
     * Configuration flag read in onCreate; getImages compares it with "is" to decide whether the
     * commission lookup runs before the visit screen opens.
     */
    public String comision;

    static String NidNosaziCodeSara;
    /**
     * Session cookie deserialized from the launching intent, passed to most of the lookup tasks
     * and reserialized into the main_visit intent; register can also replace it.
     */
    private Cookie cookie;
    /**
     * Archive (Ar) and commission (Co) biz codes and image results, filled step by step by the
     * async chain and read together by startTabActivity.
     */
    String bizCodeAr = null,
            bizCodeCo = null,
            resultAr = null,
            resultCo = null;
    private String archiveBizCode;
    /**
     * Set to true once the archive image list has arrived in getImages.
     */
    boolean listFileAr = false;
    /**
     * District number taken from the first dash-separated segment of a nosazi code; 0 means no
     * district is known yet, and getResponder and getProcessInfo stop with a toast in that case.
     */
    private int dist = 0;

    private String electronicNumber;
    NosaziCodeView nosaziCodeView;
    /**
     * Nosazi code as "district-..." text, set by the QR button or parsed from a server reply;
     * startTabActivity reads its first segment again to resolve the service address.
     */
    String nosazicode;
    private User user;
    private NfcAdapter mNfcAdapter;
    private PendingIntent mNfcPendingIntent;

    @Override
    public void onResume(){
        super.onResume();
        // Foreground dispatch may only be active while the activity is resumed, so it is enabled
        // here and disabled again in onPause; with null filters and tech lists every tag arrives
        // as ACTION_TAG_DISCOVERED.
        if (mNfcAdapter != null && mNfcAdapter.isEnabled()){
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null && mNfcAdapter.isEnabled())
            mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only raw tag-discovered intents are handled; any other intent is only stored by
        // setIntent.
        if (intent.getAction().equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            AsyncTask<Void, Void, String> asyncTaskNfc = new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String nfcCode = null;
                    // Byte order used to turn the tag's first 16 bytes into a GUID string
                    int[] byteOrder = new int[]{3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};
                    StringBuilder code;
                    MifareUltralight mifare;
                    try {
                        code = new StringBuilder();
                        Tag myTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                        mifare = MifareUltralight.get(myTag);
                        mifare.connect();
                        if (mifare.getType() == MifareUltralight.TYPE_ULTRALIGHT_C) {
                            // readPages(4) returns 16 bytes (pages 4 to 7), which the loop turns
                            // into 32 hex digits; only Ultralight C tags are read, any other type
                            // yields null.
                            byte[] value = mifare.readPages(4);
                            for (int i = 0; i < 16; i++) {
                                code.append(String.format(Locale.US, "%02X", value[byteOrder[i]]));
                                int j = code.length();
                                // A dash is added each time the text reaches 8, 13, 18 or 23
                                // characters, giving the 8-4-4-4-12 layout: 4 bytes make 8 chars,
                                // then a dash and 2 bytes make 13, and so on, ending at 36
                                // characters, the length getImages requires.
                                if (j == 8 || j == 13 || j == 18 || j == 23) {
                                    code.append("-");
                                }
                            }
                            nfcCode = code.toString();
                        } else {
                            nfcCode = null;
                        }
                        mifare.close();
                    } catch (Exception e) {
                        // Any read failure (no tag, lost connection) leaves nfcCode null, so
                        // nothing follows except an empty toast.
                        e.printStackTrace();
                    }
                    return nfcCode;
                }

                @Override
                protected void onPostExecute(String code) {
                    Toast.makeText(Main.this, code, Toast.LENGTH_SHORT).show();
                    // The decoded GUID becomes the archive biz code and starts the process-info
                    // chain, just like a scanned GUID.
                    if (!TextUtils.isEmpty(code)) {
                        bizCodeAr = code;
                        getProcessInfo(code);
                    }
                }
            };
            asyncTaskNfc.execute((Void) null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comision = EsupFactory.getConfigString(SETTING_ROOT_COMISION);
        // User and cookie are passed in by the launching activity as JSON and serialized-cookie
        // strings under these extra keys.
        user = GsonUtil.createGson().fromJson(getIntent().getStringExtra("com.garmeria.esup.EXTRA_USER"), User.class);
        cookie = HttpUtil.deserializeCookie(getIntent().getStringExtra("com.garmeria.esup.EXTRA_COOKIE"));

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null)
            mNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Main.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        setContentView(R.layout.layout_main);
        LinearLayout linearLayout = findViewById(R.id.li_request_code);
        String configId = EsupFactory.getConfigId(this);
        // For one specific configuration id the request-code row is hidden; INVISIBLE keeps its
        // space in the layout.
        if (configId != null && configId.equals("f6ee1afc-bf4f-4704-8c0c-b3f6f6a3f13e")) {
            linearLayout.setVisibility(View.INVISIBLE);
        }

        nosaziCodeView =findViewById(R.id.nosaziCodeView);
        nosaziCodeView.setTextBackgrounds(R.drawable.edittextcustom);
        nosaziCodeView.setNosaziListener(new NosaziCodeView.NosaziListener() {
            @Override
            public void OnSearch(String searchTxt) {
                nosazicode = NidNosaziCodeSara;
            }
        });

        View qrButton = findViewById(R.id.image_button_qr);
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed nosazi code supplies the district before scanning, but only when it
                // has exactly 7 dash-separated parts, e.g. "3-..." with seven parts sets dist to
                // 3; otherwise dist keeps its previous value.
                nosazicode = nosaziCodeView.getNosaziCode();
                String[] nosaziArray = nosazicode.split("-");
                if ( nosaziArray.length == 7 ){
                    dist = Integer.parseInt(nosaziArray[0]);
                }
                new IntentIntegrator(Main.this).initiateScan();
            }
        });

        View sendButton = findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText et = findViewById(R.id.edit_text_request_id);
                String requestId = et.getText().toString();
                getResponder(requestId);
            }
        });

        View sendElecCodeButton = findViewById(R.id.button_send_elec_code);
        sendElecCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String el1 = ((EditText) findViewById(R.id.edit_elec_mumber1)).getText().toString();
                String el2 = ((EditText) findViewById(R.id.edit_elec_mumber2)).getText().toString();
                String el3 = ((EditText) findViewById(R.id.edit_elec_mumber3)).getText().toString();
                String el4 = ((EditText) findViewById(R.id.edit_elec_mumber4)).getText().toString();
                String el5 = ((EditText) findViewById(R.id.edit_elec_mumber5)).getText().toString();
                // Five fields are joined with dashes, so all-empty input becomes "----", which is
                // treated as no input.
                electronicNumber = el1 + "-" + el2 + "-" + el3 + "-" + el4 + "-" + el5;
                if ( !electronicNumber.equals("----") ){
                    bizCodeAr = electronicNumber;
                    getProcessInfo(electronicNumber);
                }else{
                    Toast.makeText(Main.this, "کد نوسازی را وارد کنید.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful ZXing scan with data is handled; cancelled scans are ignored.
        if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == RESULT_OK && data != null ) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                String code = result.getContents();
                if (!TextUtils.isEmpty(code)) {
                    // The payload is expected as key=value text, and only the piece after the
                    // first '=' is kept: "id=ABC" gives "ABC"; without any '=' the scan is
                    // rejected.
                    if (code.contains("=")) {
                        code = code.split("=")[1];
                    } else {
                        Toast.makeText(this, "کد دریافتی صحیح نمیباشد", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }else {
                    code = null;
                }
                bizCodeAr = code;
                // A 36-character code is taken as a GUID, copied into the five input fields and
                // sent to getProcessInfo; anything else, including null, is treated as a request
                // id for getResponder.
                if (code != null && code.length() == 36) {
                    String [] s = code.split("-");
                    ((EditText) findViewById(R.id.edit_elec_mumber1)).setText(s[0]);
                    ((EditText) findViewById(R.id.edit_elec_mumber2)).setText(s[1]);
                    ((EditText) findViewById(R.id.edit_elec_mumber3)).setText(s[2]);
                    ((EditText) findViewById(R.id.edit_elec_mumber4)).setText(s[3]);
                    ((EditText) findViewById(R.id.edit_elec_mumber5)).setText(s[4]);

                    getProcessInfo(code);
                } else {
                    getResponder(code);
                }
            }
        }
    }

    private void startTabActivity(String bizCode, String result, String bizCodeCom, String resultCom) {

        String subsystem = "ApprovalCertificate";
        String service = EsupFactory.getConfigString("setting.root.sc");
        String attributeCategory = "1";

        // When the configured address contains '#', it is resolved through
        // ApprovalCommon.getDistrictAddress with the district parsed from nosazicode, not from
        // dist.
        if (service != null && service.contains("#")) {
            if (nosazicode != null) {
                int district = Integer.parseInt(nosazicode.split("-")[0]);
                service = ApprovalCommon.getDistrictAddress(service, district);
            }
        }

        // The archive biz code is fetched first; main_visit is opened only inside this callback
        // and only when that code is non-empty, otherwise a toast is shown.
        GetArchiveBizCodeTask getArchiveBizCodeTask = new GetArchiveBizCodeTask(nosazicode, subsystem, service, attributeCategory, user.getGUID().toString(), this, cookie, bizcode -> {

            if (bizcode != null && !TextUtils.isEmpty(bizcode)) {

                archiveBizCode = bizcode;
                String providerRoot = EsupFactory.getConfigString("setting.root.archive");
                // The archive root and image provider are resolved with dist, so they follow the
                // last district set by the lookup chain.
                if (providerRoot.contains("#")) {
                    providerRoot = ApprovalCommon.getDistrictAddress(providerRoot, dist);
                }
                String provider = EsupFactory.getConfigString("setting.root.archive.image");
                if (provider.contains("#")) {
                    provider = ApprovalCommon.getDistrictAddress(provider, dist);
                }

                Intent myIntent = new Intent(Main.this, main_visit.class);
                myIntent.putExtra("resultCom", resultCom);
                myIntent.putExtra("com.garmeria.esup.EXTRA_USER", Utils.compactUserInstance(user));
                myIntent.putExtra("com.garmeria.esup.EXTRA_COOKIE", HttpUtil.serializeCookie(cookie));
                myIntent.putExtra("bizCodeCom", bizCodeCom);
                myIntent.putExtra("providerCom", provider);
                myIntent.putExtra("result", result);
                myIntent.putExtra("bizCode", bizCode);
                myIntent.putExtra("nosazicode", nosazicode);
                myIntent.putExtra("archiveBizCode", archiveBizCode);
                myIntent.putExtra("district", String.valueOf(dist));

                myIntent.putExtra("archiveService", providerRoot);
                myIntent.putExtra("provider", provider);
                startActivity(myIntent);

            } else {
                Toast.makeText(getApplicationContext(), "خطای دریافت کد آرشیو", Toast.LENGTH_LONG).show();
            }
        });
        getArchiveBizCodeTask.execute();
    }

    /**
     * Logs in on a background thread with a progress dialog and stores the resulting
     * authentication cookie in the cookie field.
     */
    private void register(String username, String password) {

        @SuppressLint("StaticFieldLeak") AsyncTask<String, Void, Void> asyncTaskLogin = new AsyncTask<String, Void, Void>() {
            String username;
            String password;
            AlertDialog pd;

            Cookie getCookie(String username, String password) {

                // Blank username or password returns null at once; on a non-"true" reply or an
                // exception the current cookie is returned unchanged.
                if ( !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) ) {
                    try {
                        JSONObject param = new JSONObject();
                        // A new random UUID is the encryption key for each login and is sent,
                        // joined by a comma with the IV value, as customCredential.
                        String aesKey = UUID.randomUUID().toString();
                        String aesIv = "<CUSTOM_CREDENTIAL_PLACEHOLDER>";
                        String customCredential = aesKey + "," + aesIv;
                        param.put("username", CryptoUtil.encrypt(username, "<USERNAME_KEY_PLACEHOLDER>", aesKey));
                        param.put("password", CryptoUtil.encrypt(password, password, aesKey));
                        param.put("customCredential", customCredential);
                        param.put("isPersistent", false);

                        String service = EsupFactory.getConfigString("setting.root.authentication");
                        if (service != null && service.contains("#")) {
                            service = ApprovalCommon.getDistrictAddress(service, dist);
                        }

                        HttpPost post = new HttpPost(service + "/json/Login");
                        post.setHeader("Content-Type", "application/json; charset=utf-8");
                        post.setEntity(new StringEntity(param.toString(), "utf-8"));
                        DefaultHttpClient client = new DefaultHttpClient();
                        // The reply body is lowercased so that "True" and "true" both count as
                        // success.
                        String response = EntityUtils.toString(client.execute(post).getEntity()).toLowerCase(Locale.US);
                        if (response.equals("true")) {
                            // Only a cookie whose name contains ".ASPXAUTH" is kept; if several
                            // match, the last one wins.
                            for (Cookie ckie : client.getCookieStore().getCookies()) {
                                if (ckie.getName().contains(".ASPXAUTH"))
                                    cookie = ckie;
                            }
                            return cookie;
                        } else {
                            return cookie;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    return null;
                }
                return cookie;
            }

            @Override
            protected void onPreExecute() {
                pd = new SpotsDialog(Main.this, "به سامانه تصدیق گواهی خوش آمدید.");
                pd.show();
            }

            @Override
            protected Void doInBackground(String... params) {
                username = params[0];
                password = params[1];
                // The field is also assigned inside getCookie; this line stores the returned value
                // again.
                cookie = getCookie(username, password);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                pd.dismiss();
            }
        };
        asyncTaskLogin.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, username, password);
    }

    private void getImages(String bizCode) {
        if (bizCode != null) {
            // Archive images are only requested for a 36-character GUID; any other length shows an
            // error toast and ends the chain.
            if (bizCode.length() != 36) {
                Toast.makeText(this, getResources().getString(R.string.message_error_code), Toast.LENGTH_SHORT).show();
                return;
            } else {
                String providerRoot = EsupFactory.getConfigString("setting.root.archive");
                if ( providerRoot != null && providerRoot.contains("#")) {
                    providerRoot = ApprovalCommon.getDistrictAddress(providerRoot, dist);
                }

                GetImages getImages = new GetImages(this, cookie, bizCode, dist) {
                    @Override
                    protected void OnResult(String result) {
                        try {
                            resultAr = result;
                            listFileAr = true;

                            // With the commission flag set, the request id typed in the request
                            // field drives the commission lookup, and that step opens the visit
                            // screen; otherwise it opens now with whatever commission values are
                            // already stored.
                            if (comision.equals("is")){
                                String bizCodeParam = ((EditText) findViewById(R.id.edit_text_request_id)).getText().toString();
                                getBizCode(bizCodeParam);
                            }else {
                                startTabActivity(bizCodeAr, resultAr, bizCodeCo, resultCo);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "سرویس با مشکل مواجه شده است!", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                // The second argument selects the ApprovalCertificate category on the archive
                // service.
                getImages.execute(providerRoot, "ApprovalCertificate");
            }
        } else {
            Toast.makeText(getApplicationContext(), "بیز کد شناخته نشد!", Toast.LENGTH_LONG).show();
        }
    }

    // Downloading Bizcode
    private void getBizCode(String bizCode) {
        if (bizCode != null) {
            // An empty request id stops here; a null one gets the same toast in the outer else.
            if (bizCode.length() == 0) {
                Toast.makeText(this, getResources().getString(R.string.message_error_code), Toast.LENGTH_SHORT).show();
                return;
            } else {
                GetBizCode getBizCode = new GetBizCode(this, cookie, bizCode, dist) {
                    @Override
                    protected void OnResult(String bizcode) {
                        super.OnResult(bizcode);
                        try {
                            if (bizcode != null) {

                                bizCodeCo = bizcode;
                                getImagesCommission(bizcode);

                            } else {
                                // When no commission code is found, both commission values become
                                // the literal text "null" and the visit screen still opens with
                                // the archive data alone.
                                bizCodeCo = resultCo = "null";
                                Toast.makeText(getApplicationContext(), "کد درخواست کمیسیون معتبر نیست!", Toast.LENGTH_SHORT).show();
                                startTabActivity(bizCodeAr, resultAr, bizCodeCo, resultCo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "سرویس با مشکل مواجه شده است!", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                getBizCode.execute();
            }
        } else {
            Toast.makeText(this, getResources().getString(R.string.message_error_code), Toast.LENGTH_SHORT).show();
        }
    }

    private void getImagesCommission(String bizcode) {
        if (bizcode != null) {
            // Commission images require a 36-character GUID as well; a shorter code shows a toast
            // and the visit screen does not open.
            if (bizcode.length() != 36) {
                Toast.makeText(this, getResources().getString(R.string.message_error_code), Toast.LENGTH_SHORT).show();
            } else {
                // Unlike the archive root, this address is not resolved by district even if it
                // contains '#'.
                String providerRoot = EsupFactory.getConfigString(SETTING_ROOT_ARCHIVECOM);
                GetImages getImages = new GetImages(this, cookie, bizcode, dist) {
                    @Override
                    protected void OnResult(String result) {
                        super.OnResult(result);
                        try {
                            resultCo = result;
                            startTabActivity(bizCodeAr, resultAr, bizCodeCo, resultCo);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "سرویس با مشکل مواجه شده است!", Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                getImages.execute(providerRoot, "Commission");
            }

        } else {
            Toast.makeText(getApplicationContext(), "بیزکد کمیسیون شناخته نشد!", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Resolves a request id to its nosazi code and process id, then continues with the archive
     * images.
     */
    private void getResponder(String requestId){
        GetTaskInfo getTaskInfo = new GetTaskInfo(this, cookie, requestId, dist) {
            @Override
            protected void OnResult(String result) {
                // A null reply ends the chain without any message.
                if (result != null) {
                    super.OnResult(result);
                    try {
                        JSONArray array = new JSONArray(result);
                        // Only the first element of the reply array is used: BizCode supplies the
                        // nosazi code and district, NidProc becomes the archive biz code; e.g.
                        // BizCode "5-12-..." sets dist to 5.
                        JSONObject jsonObject = array.getJSONObject(0);
                        nosazicode = jsonObject.getString("BizCode");
                        bizCodeAr = jsonObject.getString("NidProc");

                        String[] nosaziArray = nosazicode.split("-");
                        Main.this.dist = Integer.parseInt(nosaziArray[0]);
                        if (Main.this.dist != 0) {
                            getImages(bizCodeAr);
                        } else {
                            Toast.makeText(getApplicationContext(), "لطفا\u0654 کد نوسازی را وارد کنید.", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "سرویس تسک با مشکل مواجه شده است. لطفا\u0654 کد نوسازی را وارد کنید.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        getTaskInfo.execute();
    }

    /**
     * Resolves a process GUID to its workflow's nosazi code and district, then requests that
     * GUID's archive images.
     */
    private void getProcessInfo(String code){
        // This task is created with null instead of the session cookie.
        GetProcessInfo getProcessInfo = new GetProcessInfo(this, null, code, dist) {
            @Override
            protected void OnResult(String result) {
                super.OnResult(result);
                try {
                    // The reply must contain a WorkflowInstance object with a BizCode; a missing
                    // key lands in the JSONException branch.
                    JSONObject jsonObject = new JSONObject(result).getJSONObject("WorkflowInstance");
                    nosazicode = jsonObject.getString("BizCode");
                    String[] nosaziArray = nosazicode.split("-");
                    Main.this.dist = Integer.parseInt(nosaziArray[0]);
                    if (Main.this.dist != 0) {
                        getImages(code);
                    } else {
                        Toast.makeText(getApplicationContext(), "لطفا\u0654 کد نوسازی را وارد کنید.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "سرویس تسک با مشکل مواجه شده است. لطفا کد نوسازی را وارد کنید.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        getProcessInfo.execute();
    }

    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_sign_out);
        Button dialogButton = dialog.findViewById(R.id.dlg_sign_out);
        Button dialogCancel = dialog.findViewById(R.id.dlg_cancel);

        dialogCancel.setOnClickListener(v -> dialog.dismiss());
        dialogButton.setOnClickListener(v -> finish());
        // A transparent window background lets the dialog layout's own background show.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }
}
