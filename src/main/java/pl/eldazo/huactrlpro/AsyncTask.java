/*
 * Runs one HTTP request against the API at host off the UI thread and hands the result to
 * MainActivity. When loginBlock is set and the cookie or token is missing, or credentials are
 * given in rt, it first fetches a session cookie and token from SesTokInfo, optionally logs in
 * with a hashed password, and then sends the real request with what it obtained. Otherwise it
 * sends the request with the token and cookie stored in MyApp. Results land in public fields such
 * as response, error, gtoken, gtoken2, session and headerDate, which DoResponse reads through the
 * task passed to it. The login path also updates app.logged, app.lock and the stored cookie and
 * token.
 */
package pl.eldazo.huactrlpro;

import android.app.Activity;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

@SuppressWarnings("deprecation")
public class AsyncTask extends android.os.AsyncTask<Void, Void, Boolean> {
    private Activity activity;
    /**
     * Neither flag is used for the request itself, except loginBlock choosing the login path; both
     * are handed back unchanged to DoResponse.
     */
    private boolean isSecond = false;
    private boolean loginBlock = false;
    private URL url;
    public String inUrl;
    private MyApp app;
    /**
     * Device-local receive time in milliseconds taken from the X-Android-Received-Millis header,
     * or 0 if no response carried it.
     */
    public Long headerDate = 0L;
    private String host;
    public String response;
    public String error;
    public String post;
    /**
     * Credentials as "user:password"; a non-empty value forces a login before the request.
     */
    private String rt;
    public String gcookie;
    public String gtoken;
    public String gtoken2;
    public String session;
    AsyncTask(Activity act, String host, String url, String post, String rt, String cookie, String token, boolean isSecond, boolean loginBlock) {
        try {
            this.activity = act;
            this.app = (MyApp) act.getApplication();
            inUrl = url.replace("http://" + app.getIP(), "");
            this.url = new URL(url);
            this.host = host;
            this.post = post;
            this.rt = rt;
            this.gcookie = cookie;
            this.gtoken = token;
            this.isSecond = isSecond;
            this.loginBlock = loginBlock;

        } catch (Exception e) {
        }
    }
    protected Boolean doInBackground(Void... urls)
    {
        try
        {
            String sesTokUrl = "http://" + host + "/api/webserver/SesTokInfo";
            String loginUrl = "http://" + host + "/api/user/login";
            // The login path runs when loginBlock is set and either the cookie or token is empty
            // or credentials were supplied, and the URL path does not contain "logout".
            if (loginBlock && ((this.gcookie == null || this.gcookie.equals("") || this.gtoken.equals("")) || (rt != null && !rt.equals(""))) && !this.url.getPath().contains("logout"))
            {
                HttpURLConnection sesTokCon = (HttpURLConnection) new URL(sesTokUrl).openConnection();
                sesTokCon.setUseCaches(true);
                sesTokCon.setConnectTimeout(5000);
                sesTokCon.connect();
                if (sesTokCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = sesTokCon.getInputStream();
                    byte[] contents = readAll(in);
                    in.close();
                    sesTokCon.disconnect();
                    String resp = new String(contents, "UTF-8");
                    // Both values come from the SesTokInfo XML body and seed the login request
                    // headers.
                    String getToken = getXMLField("TokInfo", resp);
                    String getSession = getXMLField("SesInfo", resp);

                    // Without credentials the login POST is skipped and the existing cookie and
                    // token are used for the request.
                    if (rt != null && !rt.equals("")) {
                        HttpURLConnection openCon = (HttpURLConnection) new URL(loginUrl).openConnection();
                        openCon.setRequestProperty("__RequestVerificationToken", getToken);
                        openCon.setRequestProperty("Cookie", getSession);
                        openCon.setConnectTimeout(5000);
                        openCon.setUseCaches(true);
                        openCon.setRequestMethod("POST");
                        openCon.setDoOutput(true);
                        openCon.setRequestProperty("Connection", "Keep-Alive");
                        openCon.setRequestProperty("Cache-Control", "no-cache");
                        openCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                        openCon.connect();
                        // The text after the second colon is dropped, e.g. "admin:pa:ss" logs in
                        // with password "pa"; with no colon up[1] throws and the catch block
                        // reports the exception message.
                        String[] up = rt.split(":");
                        String pass = GetHashedPass(up[0], up[1], getToken);
                        String sendPost = "<?xml version = \"1.0\" encoding = \"UTF-8\"?><request><Username>" + up[0] + "</Username>";
                        sendPost = sendPost + "<Password>" + pass + "</Password>";
                        // Type 4 matches the Base64-of-hex-SHA-256 form produced by GetHashedPass.
                        sendPost = sendPost + "<password_type>4</password_type></request>";
                        DataOutputStream dos = new DataOutputStream(openCon.getOutputStream());
                        dos.write(sendPost.getBytes(StandardCharsets.UTF_8));
                        dos.flush();
                        dos.close();

                        if (openCon.getHeaderField("X-Android-Received-Millis") != null)
                            headerDate = Long.parseLong(openCon.getHeaderField("X-Android-Received-Millis"));
                        // The login reply may carry two tokens; the "one" header replaces gtoken
                        // and the "two" header is kept in gtoken2.
                        String header = openCon.getHeaderField("__RequestVerificationTokenone");
                        String header2 = openCon.getHeaderField("__RequestVerificationTokentwo");
                        if (header2 != null && !header2.equals(""))
                            gtoken2 = header2;
                        if (header != null && gtoken != header) {
                            gtoken = header;
                        }
                        // Only the part before the first ';' is kept, e.g. "SessionID=abc; path=/;
                        // HttpOnly" becomes "SessionID=abc", which becomes the cookie for the
                        // request below and is stored in MyApp.
                        String session = openCon.getHeaderField("Set-Cookie");
                        if (session != null && session != "") {
                            String ses = session.split(";")[0];
                            this.session = ses;
                            this.gcookie = ses;
                            app.logged = true;
                            app.setCookie(session.split(";")[0]); // store new session
                            app.setToken(gtoken);
                        }
                        in = openCon.getInputStream();
                        contents = readAll(in);
                        in.close();
                        openCon.disconnect();
                        resp = new String(contents, "UTF-8");
                        // A login error code is recorded, but the request below still runs if a
                        // cookie and token are present.
                        if (resp.contains("error")) {
                            error = getXMLField("code", resp);
                        }
                    }
                    // No usable session after the login step: the task still reports success so
                    // DoResponse runs, with error "again" unless the login returned a code, and
                    // the app is marked logged out and unlocked.
                    if (this.gcookie == null || this.gcookie.equals("") || this.gtoken.equals(""))
                    {
                        if (error == null) error = "again";
                        app.logged = false;
                        app.lock = false;
                        response = "";
                        return true;
                    }

                    // Sent with the cookie and token obtained above, which may differ from those
                    // passed to the constructor.
                    HttpURLConnection conn = (HttpURLConnection) this.url.openConnection();
                    conn.setRequestProperty("__RequestVerificationToken", this.gtoken);
                    conn.setRequestProperty("Cookie", this.gcookie);
                    conn.setConnectTimeout(5000);
                    conn.setUseCaches(true);
                    conn.setRequestMethod(post.equals("") ? "GET" : "POST");
                    conn.setDoOutput(!post.equals(""));
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    if (!post.equals(""))
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    conn.connect();
                    if (!post.equals(""))
                    {
                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                        dos.write(post.getBytes(StandardCharsets.UTF_8));
                        dos.flush();
                        dos.close();
                    }
                    int resp_code = conn.getResponseCode();
                    if (resp_code == HttpURLConnection.HTTP_OK)
                    {
                        if (conn.getHeaderField("X-Android-Received-Millis") != null)
                            headerDate = Long.parseLong(conn.getHeaderField("X-Android-Received-Millis"));
                        // A new token in the reply replaces gtoken and is saved in MyApp for the
                        // next request.
                        String header = conn.getHeaderField("__RequestVerificationToken");
                        if (header != null && gtoken != header) {
                            gtoken = header;
                            app.setToken(gtoken);
                        }
                        String session = conn.getHeaderField("Set-Cookie");
                        if (session != null && session != "") {
                            String ses = session.split(";")[0];
                            this.session = ses;
                            app.setCookie(session.split(";")[0]); // store new session  
                        }
                        in = conn.getInputStream();
                        contents = readAll(in);
                        in.close();
                        conn.disconnect();
                        resp = new String(contents, "UTF-8");
                        // Any body containing the text "error" anywhere is treated as an error
                        // reply and its code element becomes error.
                        if (resp.contains("error"))
                        {
                            error = getXMLField("code", resp);
                            if (error == null) error = "";
                            response = "";
                        }
                        else
                        {
                            error = "";
                            response = resp;
                            if (response == null) response = "";
                        }
                        // app.lock is cleared on both the 200 and non-200 outcomes of this
                        // request.
                        app.lock = false;
                        return true;
                    }
                    else
                    {
                        conn.disconnect();
                        app.lock = false;
                        return false;
                    }
                }
                else
                    return false;
            }
            else {
                // Without login the request uses the token and cookie stored in MyApp, not gcookie
                // and gtoken.
                HttpURLConnection conn = (HttpURLConnection) this.url.openConnection();
                conn.setRequestProperty("__RequestVerificationToken", app.getToken());
                conn.setRequestProperty("Cookie", app.getCookie());
                conn.setConnectTimeout(5000);
                conn.setUseCaches(true);
                conn.setRequestMethod(!post.equals("") ? "POST" : "GET");
                conn.setDoOutput(!post.equals(""));
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.connect();
                if (!post.equals("")) {
                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    dos.write(post.getBytes(StandardCharsets.UTF_8));
                    dos.flush();
                    dos.close();
                }
                int resp_code = conn.getResponseCode();
                // Headers are read before the status is checked, so token and session fields
                // update even on a non-200 reply.
                if (conn.getHeaderField("X-Android-Received-Millis") != null)
                    headerDate = Long.parseLong(conn.getHeaderField("X-Android-Received-Millis"));
                String cookie = conn.getHeaderField("Cookie");
                if (cookie != null && gcookie != cookie) {
                    gcookie = cookie;
                }
                // The "one" token header takes precedence; the plain __RequestVerificationToken
                // header is only consulted when it is absent.
                String header = conn.getHeaderField("__RequestVerificationTokenone");
                String header2 = conn.getHeaderField("__RequestVerificationTokentwo");
                if (header2 != null && !header2.equals("")) {
                    gtoken2 = header2;
                }
                if (header != null && gtoken != header) {
                    gtoken = header;
                } else {
                    header = conn.getHeaderField("__RequestVerificationToken");
                    if (header != null && gtoken != header) {
                        gtoken = header;
                    }
                }

                // The new session is only kept on the task; DoResponse can read it from the
                // session field.
                String session = conn.getHeaderField("Set-Cookie");
                if (session != null && session != "") {
                    String ses = session.split(";")[0];
                    this.session = ses;
                }
                if (resp_code == HttpURLConnection.HTTP_OK)
                {
                    InputStream in = conn.getInputStream();
                    byte[] bb = readAll(in);
                    in.close();
                    conn.disconnect();
                    String resp = new String(bb, "UTF-8");
                    if (resp.contains("error"))
                    {
                        error = getXMLField("code", resp);
                        if (error == null) error = "";
                        response =  "";
                    }
                    else
                    {
                        error = "";
                        response = resp;
                        if (response == null) response = "";
                    }
                    return true;
                }
                else
                {
                    conn.disconnect();
                    return false;
                }
            }
        }
        catch(Exception e)
        {
            // Returns true only when response was already non-null, so DoResponse still runs;
            // otherwise response becomes empty and false is returned.
            error = e.getMessage();
            if (error == null) error = "";
            if (response == null)
            {
                response = "";
                return false;
            }else
            {
                return true;
            }
        }
    }
    /**
     * Returns the text between the first '>' after the tag's first occurrence and the next '<',
     * e.g. tag "TokInfo" in "<TokInfo>t</TokInfo>" gives "t". A missing tag makes the search start
     * at 0, giving the text after the document's first '>'; a missing '<' throws, which
     * doInBackground catches.
     */
    private static String getXMLField(String tag, String source)
    {
        int pos1 = source.indexOf(">", source.indexOf(tag)) + 1;
        int pos2 = source.indexOf("<", pos1);
        return source.substring(pos1, pos2);
    }
    /**
     * Reads the stream to its end, whether the body comes in one piece, in several or chunked.
     */
    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            bos.write(buffer, 0, n);
        return bos.toByteArray();
    }
    /**
     * Runs on the UI thread; the activity must be a MainActivity. On failure no callback is made
     * and only response is cleared.
     */
    protected void onPostExecute(Boolean success) {
        if (success) {
            ((MainActivity)activity).DoResponse(this, this.url, response, error, isSecond, loginBlock);
        }
        else
        {
            response = "";
        }
    }
    /**
     * Cancellation does nothing, and onPostExecute is not called for a cancelled task, so
     * DoResponse is skipped.
     */
    @Override
    protected void onCancelled() {
    }
    private String GetSHA256(String data)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md.digest();
            // %064x keeps leading zeros, so a digest starting with byte 0x00 still yields exactly
            // 64 lowercase hex digits.
            return String.format("%064x", new BigInteger(1, digest));
        }catch(Exception ex){return "";}
    }
    /**
     * Base64 of the hex SHA-256 of User + Salt + Token. NO_WRAP gives no line breaks. The
     * 64 hex characters encode to 88 Base64 characters.
     */
    private String GetHashedPass(String User, String Salt, String Token)
    {
        // Called with the user name, the password from rt and the SesTokInfo token; the hex string
        // is ASCII, so the default charset of getBytes gives the same bytes.
        return Base64.encodeToString(GetSHA256(User + Salt + Token).getBytes(), Base64.NO_WRAP);
    }
}
