/*
 * Fetches a route between two coordinates from an HTTP routing service on a background thread and
 * passes the decoded points to a caller-supplied callback. doInBackground builds the query, reads
 * the whole response body and parses the first parenthesised list of space-separated longitude and
 * latitude pairs. onPostExecute and onCancelled both forward the outcome, so the callback runs
 * whether the task finishes or is cancelled. Any exception, a status other than 200 or an empty
 * body yields null.
 */
package com.garmeria.map.task.routing;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.garmeria.common.Logger;
import com.garmeria.map.contract.routing.GLatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;

public class GetDirectionsTask extends AsyncTask<Void, Void, List<GeoPoint>> {

    public interface Callbacks {
        void onComplete(List<GeoPoint> result);
    }

    private GLatLng origin;
    private GLatLng destination;
    private Callbacks callbacks;

    public GetDirectionsTask(GLatLng origin, GLatLng destination, Callbacks callbacks){
        this.origin = origin;
        this.destination = destination;
        this.callbacks = callbacks;
    }

    @Override
    protected List<GeoPoint> doInBackground(Void... params) {
        URL url;
        HttpURLConnection urlConnection = null;
        try {
            // Each endpoint is sent with latitude before longitude, the reverse of the order the
            // reply uses.
            String address = "http://routing.example:8330/?from=" + origin.getLat() + "," + origin.getLng() + "&to=" + destination.getLat() + "," + destination.getLng();
            Logger.log(address);
            url = new URL(address);
            urlConnection=(HttpURLConnection) url.openConnection();
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
                BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb=new StringBuilder();
                String line;
                while((line=br.readLine())!=null){
                    sb.append(line+"\n");
                }
                br.close();
                String result = sb.toString();
                if(!TextUtils.isEmpty(result)){
                    // Keeps the text between the first '(' and the next ')', e.g. "X(1 2,3 4)"
                    // gives "1 2,3 4"; a body with no '(' throws an index exception, which is
                    // caught and leads to null.
                    String pos = result.split(Pattern.quote("("))[1].split(Pattern.quote(")"))[0];
                    String[] parts = pos.split(",");
                    List<GeoPoint> points = new ArrayList<>();
                    for(String part : parts){
                        // Each pair is "lng lat" split on one space, so index 1 becomes the
                        // latitude and index 0 the longitude; any unparsable number throws and the
                        // whole result becomes null.
                        String[] lngLat = part.split(" ");
                        GeoPoint geoPoint = new GeoPoint(Double.parseDouble(lngLat[1]), Double.parseDouble(lngLat[0]));
                        points.add(geoPoint);
                    }
                    return points;
                }
            }
        }
        catch (Exception e) {
            Logger.log(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(List<GeoPoint> result) {
        // A null callback means the result is dropped silently.
        if(callbacks != null)
            callbacks.onComplete(result);
    }

    @Override
    protected void onCancelled(List<GeoPoint> result) {
        if(callbacks != null)
            callbacks.onComplete(result);
    }
}
