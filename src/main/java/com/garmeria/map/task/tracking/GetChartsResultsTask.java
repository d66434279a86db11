/*
 * Requests per-user mileage totals for a monthly, weekly or daily period from the tracking service
 * and turns the JSON reply into chart data for a callback. The tab position from the constructor
 * picks the period, doInBackground posts it and returns the raw body, and onPostExecute parses
 * each result into a UserInfoChart. It then collects the distinct domain names, splits
 * comma-joined ones into separate ChartDomain entries, sorts, and calls onResults. An empty body,
 * an empty object, an empty results array or any JSONException ends in onError instead. The list
 * fields fill during one onPostExecute run.
 */
package com.garmeria.map.task.tracking;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.garmeria.common.HttpUtil;
import com.garmeria.common.Logger;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.map.contract.tracking.ChartDomain;
import com.garmeria.map.contract.tracking.UserInfoChart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetChartsResultsTask extends AsyncTask<String, Void, String> {

    public interface ChartResutlsCallBack {
        void onResults(ArrayList<ChartDomain> domains, List<UserInfoChart> result, ArrayList<String> usersName);
        void onError();
    }


    private ChartResutlsCallBack resutlCallBack;
    private List<UserInfoChart> userInfoModelForDistanceCharts = new ArrayList<>();
    private ArrayList<String> domains = new ArrayList<>();
    private ArrayList<ChartDomain> currentDomains = new ArrayList<>();
    private ArrayList<String> axisLeftUserName = new ArrayList<>();
    /**
     * 0 is monthly, 1 weekly and 2 daily; any other value sends no request.
     */
    private int tabPos;


    public GetChartsResultsTask(int tabPos, ChartResutlsCallBack resutlCallBack){
        this.tabPos = tabPos;
        this.resutlCallBack = resutlCallBack;
    }

    @Override
    protected String doInBackground(String... strings) {
        JsonObject jo = new JsonObject();
        if(tabPos == 0)
            jo.addProperty("type", "monthly");
        if(tabPos == 1)
            jo.addProperty("type", "weekly");
        if(tabPos ==2)
            jo.addProperty("type", "daily");

        // Only an unmatched tabPos leaves the object empty; then onError is called from this
        // background method and null is returned.
        if(jo.size() > 0)
            return HttpUtil.post(
                    EsupFactory.getConfigString("setting.root.tracking") + "GetDayliMileage",
                    jo.toString(),
                    null,
                    120000,
                    true,
                    true);
        else
            resutlCallBack.onError();
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.length() > 0) {
                    // A missing "results" key throws JSONException here, which the catch below
                    // reports through onError.
                    JSONArray results = jsonObject.getJSONArray("results");
                    if(results != null && results.length() > 0) {
                        for (int i = 0; i < results.length(); i++) {
                            UserInfoChart userInfo = new UserInfoChart();
                            JSONObject object = results.getJSONObject(i);
                            if (object != null) {
                                // The mileage is kept as text; sortResult later parses it as a
                                // float to order users.
                                userInfo.setKm(object.getString("totalDailyMilage"));
                                JSONArray array = object.getJSONArray("info");
                                if (array != null) {
                                    // Only the first info entry supplies the name and domain; an
                                    // empty info array throws JSONException, so the whole reply is
                                    // reported through onError.
                                    JSONObject obj = array.getJSONObject(0);
                                    if (obj != null) {
                                        userInfo.setUserName(obj.getString("UserName"));
                                        userInfo.setDomain(obj.getString("domain"));
                                    }
                                }
                            }
                            // Each iteration adds exactly one item, so index i always equals the
                            // current size and this appends.
                            userInfoModelForDistanceCharts.add(i, userInfo);
                            if (domains != null) {
                                if (!domains.contains(userInfo.getDomain()))
                                    domains.add(userInfo.getDomain());
                            }
                        }
                        // The map acts as a set of single domain names, with key and value equal;
                        // e.g. domains "a,b" and "b" give keys a and b.
                        HashMap<String, String> map = new HashMap<>();
                        //extract Domains
                        for (int i = 0; i < domains.size(); i++) {
                            if (domains.get(i).split(",").length > 1) {
                                String[] array = domains.get(i).split(",");
                                for (String domain : array) {
                                    for (int j = 0; j < domains.size(); j++) {
                                        if (!map.containsKey(domain)) {
                                            map.put(domain, domain);
                                        }
                                    }
                                }
                            } else {
                                if (!map.containsKey(domains.get(i)))
                                    map.put(domains.get(i), domains.get(i));
                            }
                        }

                        // HashMap iteration order is unspecified; sortResult reorders
                        // currentDomains alphabetically afterwards.
                        Set set = map.entrySet();
                        Iterator iterator = set.iterator();
                        while (iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            currentDomains.add(new ChartDomain((String) entry.getValue(), false));
                        }

                        sortResult();
                        resutlCallBack.onResults(currentDomains,userInfoModelForDistanceCharts,axisLeftUserName);
                    }else {
                        resutlCallBack.onError();
                    }
                } else {

                    resutlCallBack.onError();
                  }
            } else {
                resutlCallBack.onError();
            }
        } catch (JSONException e) {
            Logger.log(e);
            resutlCallBack.onError();
        }
        super.onPostExecute(result);
    }


    private void sortResult() {
        // Orders users by ascending mileage, e.g. "12.5" before "40".
        Collections.sort(userInfoModelForDistanceCharts, (o1, o2) -> {
            float d1 = Float.parseFloat(o1.getKm());
            float d2 = Float.parseFloat(o2.getKm());
            return Float.compare(d1, d2);
        });

        Collections.sort(currentDomains, (o1, o2) -> o1.getDomain().compareTo(o2.getDomain()));
        // Names are filled after sorting, so index i names the user at index i of the chart list.
        for (int i = 0; i < userInfoModelForDistanceCharts.size(); i++) {
            axisLeftUserName.add(i, userInfoModelForDistanceCharts.get(i).getUserName());
        }
    }
}
