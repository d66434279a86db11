/*
 * Asks the server, through a form-encoded POST, to prepare a download for the given file names,
 * and returns the response text to a consumer. doInBackground resolves the URL from the configured
 * download root and domainName, then calls getFileGuidFromSrv. That method sends the parameters
 * built by getQuery and reads the reply. onPostExecute passes the result, or null on failure, to
 * the consumer on the UI thread.
 */
package com.garmeria.archive.task;

import android.os.AsyncTask;
import android.support.v4.util.Consumer;
import android.util.Log;

import com.garmeria.common.AppUtil;
import com.garmeria.esupcommon.EsupFactory;
import com.garmeria.esupcommon.contracts.User;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DownloadZipTask extends AsyncTask<Void, Void, String> {

    protected User user;

    private String names;
    private String archiveBizCode;
    private String uGuid;
    private String domainName;

    private Consumer<String> consumer;

    public DownloadZipTask(User user, String names, String archiveBizCode,String domainName,Consumer<String> consumer) {
        this.user = user;
        this.names = names;
        this.archiveBizCode = archiveBizCode;
        this.consumer = consumer;
        this.domainName=domainName;
    }

    @Override
    protected String doInBackground(Void... params) {
        // The configured root is adjusted for domainName by checkDomain and used as the full
        // endpoint URL, with no path appended.
        String rootSaveFile = AppUtil.checkDomain(EsupFactory.getConfigString("setting.root.archive.download_file"), domainName);
        return getFileGuidFromSrv(rootSaveFile);
    }
    @Override
    protected void onPostExecute(String file) {
        super.onPostExecute(file);
        consumer.accept(file);
    }

    /**
     * Returns the raw response body. On encoding, protocol, URL or I/O exceptions it logs the
     * stack trace and returns null.
     */
    public String getFileGuidFromSrv(final String surl) {
        try {
            URL url = new URL(surl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setDoInput(true);
            // doOutput must be true for getOutputStream to accept a request body.
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Accept-Language", "en-US");
            connection.setRequestProperty("Referer",
                    "http://archive.example:7000/Esup/ClientBin/Esup.xap?a=14");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("Host", "archive.example:7000");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setUseCaches(false);

            // Form fields are written in this order. UserName joins first and last name with a
            // single space, for example "Ali Rezaei".
            final List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("FNames", names));
            params.add(new BasicNameValuePair("BizCode", archiveBizCode));

            params.add(new BasicNameValuePair("NIdUser", user.getGUID().toString()));
            params.add(new BasicNameValuePair("UserName", user.getFirstName()+" "+ user.getLastName()));

            params.add(new BasicNameValuePair("DomainName", domainName));

            DataOutputStream stream = new DataOutputStream(
                    connection.getOutputStream());

            // writeBytes keeps only the low byte of each char. This loses nothing here because
            // getQuery's output is URL-encoded ASCII.
            stream.writeBytes(getQuery(params));

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i("", "getFileGuidFromSrv: ");
            }
            stream.flush();
            stream.close();

            InputStream stOut = connection.getInputStream();

            StringBuffer sResponse = new StringBuffer();
            int iRead;
            // Reads one byte at a time until the end of the stream, appending each byte as a
            // single char.
            while ((iRead = stOut.read()) != -1) {
                sResponse.append((char) iRead);
            }

            return sResponse.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Joins the pairs with "&" and URL-encodes each name and value in UTF-8. For example, FNames
     * "a b" and BizCode "12" give "FNames=a+b&BizCode=12". An empty list gives an empty string.
     */
    private String getQuery(List<NameValuePair> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }
}
