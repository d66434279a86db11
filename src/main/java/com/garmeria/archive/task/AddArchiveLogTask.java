/*
 * Posts one archive log entry to the server on a background thread and discards the reply. The
 * caller fills the entry's fields through the constructor, doInBackground builds the JSON body,
 * and the target URL is chosen from the configured archive root and one of two domains.
 */
package com.garmeria.archive.task;

import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garmeria.common.AppUtil;
import com.garmeria.common.HttpUtil;
import com.garmeria.esupcommon.EsupFactory;

import org.apache.http.cookie.Cookie;

public class AddArchiveLogTask extends AsyncTask<Void, Void, Void> {

    private String bizCode;
    private int eum_LogActionType;
    private String nIdLog;
    private String nIdUser;
    private int nidCategory;
    private int nidFile;
    private String userName;
    private int pNidCategory;
    private Cookie cookie;
    private String domain;
    private String domainPolice;

    /**
     * The category fields are fixed at 0 and the log id at a constant; only the remaining fields
     * come from the caller.
     */
    public AddArchiveLogTask(String bizCode, int eumlogActionType, String nidUser,
                             int nidFile, String userName, Cookie cookie,String domain,String domainPolice) {
        this.bizCode = bizCode;
        this.eum_LogActionType = eumlogActionType;
        this.cookie = cookie;
        this.nIdLog = "00000000-0000-0000-0000-000000000000";
        this.nIdUser = nidUser;
        this.nidCategory =0;
        this.nidFile = nidFile;
        this.userName = userName;
        this.pNidCategory = 0;
        this.domain=domain;
        this.domainPolice=domainPolice;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The body has the shape {"pArchiveLog":[{...}], "pNidCategory":0}, and the array always
        // holds exactly one item.
        JsonObject jsonBody = new JsonObject();
        JsonObject jsonItem = new JsonObject();
        JsonArray jsonArray =new JsonArray();

        jsonItem.addProperty("BizCode", bizCode);
        jsonItem.addProperty("Eum_LogActionType", eum_LogActionType);
        jsonItem.addProperty("NIdLog", nIdLog);
        jsonItem.addProperty("NIdUser", nIdUser);
        jsonItem.addProperty("NidCategory", nidCategory);
        jsonItem.addProperty("NidFile", nidFile);
        jsonItem.addProperty("UserName", userName);
        jsonArray.add(jsonItem);

        jsonBody.add("pArchiveLog",jsonArray );
        jsonBody.addProperty("pNidCategory", pNidCategory);

        String archiveLogUrl;
        // When domainPolice equals "BuildingPolice", it is passed to checkDomain in place of
        // domain. A null domainPolice falls to the else branch. Both branches append "ArchiveLog"
        // to the root.
        if (domainPolice!=null && domainPolice.equals("BuildingPolice")) {
            archiveLogUrl =
                    AppUtil.checkDomain(EsupFactory.getConfigString("setting.root.new.archive"), domainPolice)
                            + "ArchiveLog";
            HttpUtil.post(archiveLogUrl, jsonBody.toString(), cookie);
        } else {
            archiveLogUrl =
                    AppUtil.checkDomain(EsupFactory.getConfigString("setting.root.new.archive"), domain)
                            + "ArchiveLog";
            HttpUtil.post(archiveLogUrl, jsonBody.toString(), cookie);
        }
        // No onPostExecute is defined, so the caller never learns whether the post succeeded.
        return null;
    }
}
