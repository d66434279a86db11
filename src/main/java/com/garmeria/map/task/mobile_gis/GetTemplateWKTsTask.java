/*
 * Fetches template WKT records for one layer and a list of ids from the mobile GIS GetTemplateWKTs
 * operation in the background. The request body holds layerId and idList. The Result array inside
 * GetTemplateWKTsResult is mapped to ExTemplateWKT objects with Gson. An empty response or a
 * logged exception yields null.
 */
package com.garmeria.map.task.mobile_gis;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.Permission;
import com.garmeria.esupcommon.contracts.User;
import com.garmeria.esupcommon.tasks.BaseAsyncTask;
import com.garmeria.map.contract.mobile_gis.ExTemplateWKT;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetTemplateWKTsTask extends BaseAsyncTask<Void, Void, List<ExTemplateWKT>> {

	private UUID layerId;
	private List<UUID> idList;

	public GetTemplateWKTsTask(Cookie cookie, User user,
			List<Permission> permissions, UUID layerId, List<UUID> idList,
			Callbacks<List<ExTemplateWKT>> callbacks) {
		super(cookie, user, permissions, callbacks);
		
		this.layerId = layerId;
		this.idList = idList;
	}

	@Override
	protected List<ExTemplateWKT> doInBackground(Void... arg0) {
		try {
			JSONObject json = new JSONObject();
			json.put("layerId", layerId);

			// Gson writes each UUID as a JSON string; a null idList becomes the text null, which
			// JSONArray rejects, so the task returns null.
			json.put("idList", new JSONArray(new Gson().toJson(idList)));

			String uri = EsupFactory.getConfigString("setting.root.mobile_gis")
					+ "GetTemplateWKTs";

			Logger.log(uri);

			String responseText = HttpUtil.post(uri, json.toString(), cookie);

			if (!TextUtils.isEmpty(responseText)) {
				JSONObject jsonObject = new JSONObject(responseText);
				jsonObject = jsonObject.getJSONObject("GetTemplateWKTsResult");
				JSONArray jsonArray = jsonObject.getJSONArray("Result");

				if (jsonArray != null) {
					ExTemplateWKT[] features = new Gson().fromJson(jsonArray.toString(0), ExTemplateWKT[].class);
					// Arrays.asList returns a fixed-size list backed by the array, so callers
					// cannot add or remove entries.
					return Arrays.asList(features);
				}
			}
		} catch (Exception e) {
			Logger.log(e);
		}

		return null;
	}

}
