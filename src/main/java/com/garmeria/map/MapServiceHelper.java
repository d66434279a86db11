/*
 * Wraps the map web service's POST endpoints in static asynchronous calls. Each method puts its
 * arguments into a JSONObject under P-prefixed keys and turns it into a request body with the
 * inherited createBody. It then invokes the matching MapService method on the shared instance's
 * svc and enqueues the call with a wrapper that createCallback builds around the caller's
 * callback. The service is created from the inherited retrofit on the first use of instance(), and
 * getBaseUrl supplies the base address from configuration.
 */
package com.garmeria.map;

import com.google.gson.Gson;
import com.garmeria.common.BaseServiceHelper;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.map.contract.ClsVersioningLog;
import com.garmeria.map.contract.KeyStyle;
import com.garmeria.map.contract.MapService_SessionWorkflowLog;
import com.garmeria.map.contract.MapService_SrvGetSessionResult;

import java.util.List;
import java.util.UUID;

import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

@SuppressWarnings("WeakerAccess")
public class MapServiceHelper extends BaseServiceHelper<MapServiceHelper.MapService> {

	/**
	 * instance() creates this lazily and reuses it for all later calls.
	 */
	protected static MapServiceHelper helper;

	protected MapServiceHelper() {
		// svc is the Retrofit implementation of MapService that every static method calls through.
		svc = retrofit.create(MapService.class);
	}

	public static MapServiceHelper instance() {
		return helper == null ? helper = new MapServiceHelper() : helper;
	}

	public static String CreateAccessWktLayerSession(String nidUserOrNidGroup) {
		throw new UnsupportedOperationException();
	}

    /**
     * Requests a new session and delivers its UUID to the callback.
     */
    public static void CreateAccessWktLayerSessionAsync(String nidUserOrNidGroup, final Callback<java.util.UUID> callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("PNidUserOrNidGroup", nidUserOrNidGroup);
        } catch (Exception e) {
            Logger.log(e);
        }
        Call<java.util.UUID> call = instance().svc.CreateAccessWktLayerSession(createBody(body));
        call.enqueue(createCallback(callback));
    }

	public static void GetSessionsAsync(int PFrom, int PTo, String PStrWhere, String PNidAccessSession, final Callback<List<MapService_SrvGetSessionResult>> callback) {
		JSONObject body = new JSONObject();
		try {
			body.put("PFrom", PFrom);
			body.put("Pto", PTo);
			body.put("PStrWhere", PStrWhere);
			body.put("PNidAccessSession", PNidAccessSession);
		} catch (Exception e) {
			Logger.log(e);
		}
		Call<List<MapService_SrvGetSessionResult>> call = instance().svc.GetSessions(createBody(body));
		// enqueue returns at once, and the result arrives later through the wrapped callback.
		call.enqueue(createCallback(callback));
	}

	public static void GetKeyStyleAsync(String PNidKey, final Callback<KeyStyle> callback) {
		JSONObject body = new JSONObject();
		try {
			body.put("PNidKey", PNidKey);
		} catch (Exception e) {
			Logger.log(e);
		}
		Call<KeyStyle> call = instance().svc.GetKeyStyle(createBody(body));
		call.enqueue(createCallback(callback));
	}

	/**
	 * UUIDs are sent in their string form. A null PNidSession throws inside the try, where the
	 * exception is caught and logged, and the call goes out with an empty body.
	 */
	public static void GetMapService_SessionWorkflowLogAsync(java.util.UUID PNidSession, final Callback<List<MapService_SessionWorkflowLog>> callback) {
		JSONObject body = new JSONObject();
		try {
			body.put("PNidSession", PNidSession.toString());
		} catch (Exception e) {
			Logger.log(e);
		}
		Call<List<MapService_SessionWorkflowLog>> call = instance().svc.GetMapService_SessionWorkflowLog(createBody(body));
		call.enqueue(createCallback(callback));
	}

	public static void MapService_SessionChangeStateAsync(java.util.UUID PnidSession, MapService_SessionWorkflowLog PLog, final Callback<MapService_SessionWorkflowLog> callback) {
		JSONObject body = new JSONObject();
		try {
			body.put("PnidSession", PnidSession.toString());
			// PLog is serialized with Gson and parsed back into a JSONObject, so it nests as an
			// object in the body rather than as a quoted string. A failure here is only logged,
			// and PLog is left out while PnidSession stays in.
			body.put("PLog", new JSONObject(new Gson().toJson(PLog)));
		} catch (Exception e) {
			Logger.log(e);
		}
		Call<MapService_SessionWorkflowLog> call = instance().svc.MapService_SessionChangeState(createBody(body));
		call.enqueue(createCallback(callback));
	}

	public static void GetMapService_SaveVersiningChangeAsync(java.util.UUID PNidSession, final Callback<ClsVersioningLog> callback) {
		JSONObject body = new JSONObject();
		try {
			body.put("PNidSession", PNidSession.toString());
		} catch (Exception e) {
			Logger.log(e);
		}
		Call<ClsVersioningLog> call = instance().svc.GetMapService_SaveVersiningChange(createBody(body));
		call.enqueue(createCallback(callback));
	}

	public static void GetMapService_AddActionAsync(java.util.UUID PNidSession, int PFrom, int PTo, String PAction, int PConfirm, String PGloballId, final Callback<ClsVersioningLog> callback) {
		JSONObject body = new JSONObject();
		try {
			body.put("PNidSession", PNidSession.toString());
			body.put("PFrom", PFrom);
			body.put("PTo", PTo);
			body.put("PAction", PAction);
			body.put("PConfirm", PConfirm);
			body.put("PGloballId", PGloballId);
		} catch (Exception e) {
			Logger.log(e);
		}
		Call<ClsVersioningLog> call = instance().svc.GetMapService_AddAction(createBody(body));
		call.enqueue(createCallback(callback));
	}

	public static void GetMapService_WktFromGloballIdSessionAsync(java.util.UUID PNidSession, String PGloballIds, String PAction, final Callback<ClsVersioningLog> callback) {
		JSONObject body = new JSONObject();
		try {
			body.put("PNidSession", PNidSession.toString());
			body.put("PGloballIds", PGloballIds);
			body.put("PAction", PAction);
		} catch (Exception e) {
			Logger.log(e);
		}
		Call<ClsVersioningLog> call = instance().svc.GetMapService_WktFromGloballIdSession(createBody(body));
		call.enqueue(createCallback(callback));
	}

	@Override
	protected String getBaseUrl() {
		// The base URL comes from the setting.root.map configuration entry, and every MapService
		// path is resolved against it.
		return EsupFactory.getConfigString("setting.root.map", "");
	}

	/**
	 * Retrofit maps each method to a POST whose relative path equals the method name, sends the
	 * prebuilt body as given and converts the response into the declared return type.
	 */
	@SuppressWarnings({"unused", "RedundantSuppression"})
	protected interface MapService {

		@POST("CreateAccessWktLayerSession")
		Call<java.util.UUID> CreateAccessWktLayerSession(@Body RequestBody body);

		@POST("GetSessions")
		Call<List<MapService_SrvGetSessionResult>> GetSessions(@Body RequestBody body);

		@POST("GetKeyStyle")
		Call<KeyStyle> GetKeyStyle(@Body RequestBody body);

		@POST("GetMapService_SessionWorkflowLog")
		Call<List<MapService_SessionWorkflowLog>> GetMapService_SessionWorkflowLog(@Body RequestBody body);

		@POST("MapService_SessionChangeState")
		Call<MapService_SessionWorkflowLog> MapService_SessionChangeState(@Body RequestBody body);

		@POST("GetMapService_SaveVersiningChange")
		Call<ClsVersioningLog> GetMapService_SaveVersiningChange(@Body RequestBody body);

		@POST("GetMapService_AddAction")
		Call<ClsVersioningLog> GetMapService_AddAction(@Body RequestBody body);

		@POST("GetMapService_WktFromGloballIdSession")
		Call<ClsVersioningLog> GetMapService_WktFromGloballIdSession(@Body RequestBody body);


	}
}
