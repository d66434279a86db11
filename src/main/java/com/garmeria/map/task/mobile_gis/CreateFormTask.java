/*
 * Posts a form to the mobile GIS CreateForm operation in the background and parses
 * CreateFormResult.Result back into a Form. The form is serialized with Gson and wrapped as
 * {"form": ...}. An empty response or any logged exception yields null.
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
import com.garmeria.map.contract.mobile_gis.Form;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class CreateFormTask extends BaseAsyncTask<Void, Void, Form> {
	
	private Form form;

	public CreateFormTask(Cookie cookie, User user,
			List<Permission> permissions, Form form,
			Callbacks<Form> callbacks) {
		super(cookie, user, permissions, callbacks);
		
		this.form = form;
	}

	@Override
	protected Form doInBackground(Void... arg0) {
		try {
			JSONObject formJson = new JSONObject(new Gson().toJson(form));

			JSONObject json = new JSONObject();
			json.put("form", formJson);

			String uri = EsupFactory.getConfigString("setting.root.mobile_gis")
					+ "CreateForm";

			Logger.log(uri);

			String responseText = HttpUtil.post(uri, json.toString(), cookie);

			if (!TextUtils.isEmpty(responseText)) {
				JSONObject jsonObject = new JSONObject(responseText);
				// getJSONObject throws when a key is missing, so a reply without CreateFormResult
				// or Result goes to the catch.
				jsonObject = jsonObject.getJSONObject("CreateFormResult");
				jsonObject = jsonObject.getJSONObject("Result");
				
				if (jsonObject != null) {
					return new Gson().fromJson(jsonObject.toString(0), Form.class);
				}
			}
		} catch (Exception e) {
			Logger.log(e);
		}

		return null;
	}


}
