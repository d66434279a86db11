/*
 * Sends a feature change to the mobile GIS CreateChange operation on a background thread and
 * returns the change the server sends back. The template's code fields are merged into the
 * change's source data, the change is serialized with Gson, and the reply is read from
 * CreateChangeResult.Result. Any failure while building, posting or parsing is logged and produces
 * null.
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
import com.garmeria.map.contract.mobile_gis.FeatureChange;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class CreateChangeTask extends BaseAsyncTask<Void, Void, FeatureChange> {

	private FeatureChange featureChange;
	private ExTemplateWKT exTemplateWKT;

	public CreateChangeTask(Cookie cookie, User user,
			List<Permission> permissions, FeatureChange featureChange,
			ExTemplateWKT exTemplateWKT, Callbacks<FeatureChange> callbacks) {
		super(cookie, user, permissions, callbacks);

		this.featureChange = featureChange;
		this.exTemplateWKT = exTemplateWKT;
	}

	@Override
	protected FeatureChange doInBackground(Void... arg0) {
		try {
			JSONObject code = new JSONObject();
			code.put("Code_r", exTemplateWKT.getCode_r());
			code.put("Code_RD", exTemplateWKT.getCode_RD());
			code.put("Group1", exTemplateWKT.getGroup1());
			code.put("Group2", exTemplateWKT.getGroup2());
			code.put("Guid", exTemplateWKT.getGuid());

			// getSourceData must hold the text of a JSON object; otherwise the JSONException goes
			// to the catch and the task returns null.
			JSONObject sourceData = new JSONObject(featureChange.getSourceData());
			sourceData.put("code", code);

			JSONObject changeJson = new JSONObject(new Gson().toJson(featureChange));
			// SourceData is overwritten with the merged object as a string, so the server gets it
			// as encoded text inside the change, not as a nested object.
			changeJson.put("SourceData", sourceData.toString(0));

			JSONObject json = new JSONObject();
			json.put("change", changeJson);

			String uri = EsupFactory.getConfigString("setting.root.mobile_gis")
					+ "CreateChange";

			Logger.log(uri);

			// The body is {"change": ...}, and the cookie given to the constructor goes with the
			// post.
			String responseText = HttpUtil.post(uri, json.toString(), cookie);

			if (!TextUtils.isEmpty(responseText)) {
				JSONObject jsonObject = new JSONObject(responseText);
				jsonObject = jsonObject.getJSONObject("CreateChangeResult");
				jsonObject = jsonObject.getJSONObject("Result");
				
				if (jsonObject != null) {
					return new Gson().fromJson(jsonObject.toString(0), FeatureChange.class);
				}
			}
		} catch (Exception e) {
			Logger.log(e);
		}

		return null;
	}

}
