/*
 * Fetches one field domain in the background. The domain's UUID is posted as PNidDomain with the
 * session cookie, and the object under GetDomainInfoResult is read into a FieldDomain with the
 * shared Gson setup. Every exception, including one from a reply without that object, is logged
 * and gives null.
 */
package com.garmeria.map.task;

import android.text.TextUtils;

import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.GsonUtil;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.tasks.BaseAsyncTask;
import com.garmeria.map.contract.FieldDomain;

import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

/**
 * Loads the coded values of one field domain from GetDomainInfo. The result is null on failure.
 */
public class GetDomainInfoTask extends BaseAsyncTask<Void, Void, FieldDomain> {

    private UUID nidDomain;

    public GetDomainInfoTask(Cookie cookie, User user, List<Permission> permissions, UUID nidDomain, Callbacks<FieldDomain> callbacks) {
        super(cookie, user, permissions, callbacks);
        this.nidDomain = nidDomain;
    }

    @Override
    protected FieldDomain doInBackground(Void... voids) {
        try {
            JSONObject json = new JSONObject();
            // UUID.toString gives the 36-character hyphenated form; a null nidDomain throws here
            // and ends in the catch.
            json.put("PNidDomain", nidDomain.toString());

            String uri = EsupFactory.getConfigString("setting.root.map") + "GetDomainInfo";
            Logger.log(uri);

            String responseText = HttpUtil.post(uri, json.toString(), cookie);
            // An empty or null reply gives null without being parsed.
            if (!TextUtils.isEmpty(responseText)) {
                // Expected reply: {"GetDomainInfoResult":{"Domain_Values":[...]}}
                JSONObject jsonObject = new JSONObject(responseText);
                return GsonUtil.createGson().fromJson(jsonObject.getJSONObject("GetDomainInfoResult").toString(), FieldDomain.class);
            }
        } catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }
}
