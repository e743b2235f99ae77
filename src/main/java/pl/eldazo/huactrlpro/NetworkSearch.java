/*
 * Searches the local network for devices that return a device name from an HTTP basic_information
 * request. The constructor expands the given from/to address ranges into a list and stores it in
 * MyApp as a ";"-joined string. doInBackground probes that list, then every host 1 to 254 of the
 * current Wi-Fi /24, updating percent as it goes. onPostExecute casts the weakly held context to
 * MainActivity and passes it the collected info and error flag.
 */
package pl.eldazo.huactrlpro;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class NetworkSearch extends AsyncTask<Void, Void, Boolean> {
    private ArrayList<String> ipList = null;
    private WeakReference<Context> mContextRef;
    private ProgressDialog pdd;
    /**
     * Found devices as "name: ip" entries joined by "|", or the exception message after a failure.
     */
    public String info;
    public Boolean isError = false;
    /**
     * Progress written as each address is probed, set to 100 in onPostExecute.
     */
    public int percent = 0;
    public NetworkSearch(Context context, ArrayList<HashMap<String, String>> ips){
        mContextRef = new WeakReference<Context>(context);
        ipList = new ArrayList<String>();
        for (HashMap<String,String> ip : ips){
            String from = ip.get("from");
            String to = ip.get("to");
            if (from.equals(to))
                ipList.add(ip.get("from"));
            else{
                String dmask = from.substring(0, from.lastIndexOf(".")+1);
                String dmask2 = to.substring(0, to.lastIndexOf(".")+1);
                if (dmask.equals(dmask2))
                {
                    int b1 = Integer.parseInt(from.substring(from.lastIndexOf(".")+1, from.length()));
                    int b2 = Integer.parseInt(to.substring(to.lastIndexOf(".")+1, to.length()));
                    if (b1<b2)
                        for (int f=b1; f<=b2; f++ )
                            ipList.add(dmask + f);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String s : ipList)
        {
            if(sb.length() != 0){
                sb.append(";");
            }
            sb.append(s);
        }
        ((MyApp)context.getApplicationContext()).setIPs(sb.toString());
    }
    /**
     * Returns false when the context is gone or anything is thrown (then with isError set), and
     * null after a full scan; single-probe exceptions are caught in checkIP and do not stop it.
     */
    @Override
    protected Boolean doInBackground(Void... nothing) {
        Context context = mContextRef.get();
        try {
            percent=0;
            if (context != null) {
                ConnectivityManager connManager = (ConnectivityManager)
                        context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connManager.getActiveNetworkInfo();
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                String ip = Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());

                String mask = ip.substring(0, ip.lastIndexOf(".")+1);
                info="";
                // the gateway address is covered by the subnet scan below
                if (ipList.contains(mask+"1"))
                    ipList.remove(mask+"1");

                // Percent is taken against list size plus 255, so it stays below 100 until
                // onPostExecute; e.g. 5 listed addresses give max 260 and 259*100/260 = 99 after
                // the last host.
                int max = ipList.size()+255;
                for (int i = 0; i < ipList.size(); i++) {
                    checkIP(ipList.get(i));
                    percent = i*100/max;
                }
                for (int i = 1; i < 255; i++) {
                    checkIP(mask + String.valueOf(i));
                    percent = (i+ipList.size())*100/max;
                }
            }else{
                return false;
            }
        } catch (Throwable x){
            isError = true;
            info=x.getMessage();
            return false;
        }
        return null;
    }

    /**
     * Records a device only if it answers 200 with a body without "error" whose devicename is
     * non-empty, and then also passes isReachable within 20 ms. Connect timeout is 20 ms and read
     * timeout 2 s; any exception leaves it unrecorded.
     */
    private void checkIP(String ip){
        boolean online = false;
        String deviceName = "";
        try {
            URL u = new URL("http://" + ip + "/api/device/basic_information");
            HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
            urlConnection.setConnectTimeout(20);
            urlConnection.setReadTimeout(2000);
            urlConnection.setUseCaches(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.connect();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) urlConnection.disconnect();
            else {
                InputStream inputStream = urlConnection.getInputStream();
                byte[] temp = pl.eldazo.huactrlpro.AsyncTask.readAll(inputStream);
                inputStream.close();
                urlConnection.disconnect();
                String result = new String(temp, "UTF-8");
                if (result.contains("error")) {
                    String error = getXMLField("code", result);
                } else {
                    deviceName = getXMLField("devicename", result).trim();
                    String model = getXMLField("spreadname_en", result).trim();
                }
            }
            InetAddress address = InetAddress.getByName(ip);
            online = address.isReachable(20);
        } catch (Exception e) {
            String a = e.getMessage();
        }
        if (online && !deviceName.equals("")) {
            info +=(info == "" ? "" : "|")+deviceName+": "+ip;
        }
    }
    /**
     * Returns the text between the first '>' after the first occurrence of field and the next '<',
     * e.g. "<devicename>Router</devicename>" with field devicename gives "Router".
     */
    static private String getXMLField(String field, String soapMessage)
    {
        int pStart = soapMessage.indexOf(field);
        pStart = soapMessage.indexOf(">",pStart) + 1;
        int pStop = soapMessage.indexOf("<", pStart);
        return soapMessage.substring(pStart,pStop);
    }
    @Override
    protected void onPostExecute(Boolean result) {
        percent=100;
        MainActivity activity = ((MainActivity)mContextRef.get());
        if (activity != null) activity.ShowResult(info, isError);

    }
}
