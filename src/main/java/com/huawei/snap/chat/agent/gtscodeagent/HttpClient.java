/*
 * Sends HTTP requests from static helpers over two stacks: Apache HttpClient for JSON POSTs and
 * multipart uploads, and java.net URLConnection for token-bearing GET/POST calls and a generic
 * method-driven request. Each request helper except the two httpRequest overloads first passes the
 * address through transformUrl, which fills host and port placeholders from user settings or
 * configuration. getUrlConnection is the shared entry point for sslGetRequest and sslPostRequest:
 * it moves an access_token query parameter into a Bearer Authorization header for matching hosts,
 * and it strips tokens from logged URLs via removeParam. The Apache-based methods release their
 * client and response through closeResponseAndClient in finally blocks. httpPost, httpUploadReport
 * and sslPostRequest report most failures by logging and returning null or an exception message,
 * while sslGetRequest and httpRequest let exceptions propagate.
 */
package com.huawei.snap.chat.agent.gtscodeagent;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.gts.common.ConfigCommonUtils;
import com.huawei.gts.common.GcodeSettingUtils;

import com.huawei.gts.common.gcodeexecption.GCodeException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClient {

    private static final Logger log = LoggerFactory.getLogger(HttpClient.class);

    /**
     * Session cookie last fetched by sslPostRequest; because it is static, every call and every
     * thread overwrites the same value.
     */
    private static String cookies;
    /**
     * 以JSON格式发送POST请求
     */
    public static String httpPost(String url, String json, Map<String,String> heads) {
        /*
         * 用HttpClientBuilder构造CloseableHttpClient，
         */
        CloseableHttpClient httpclient = HttpClientBuilder.create().build();
        // Stays null unless the server returns an entity, so callers get null both for transport
        // errors and for responses without a body.
        String responseContent = null;
        CloseableHttpResponse response = null;
        HttpPost httpPost = null;

        StringEntity entity;

        entity = new StringEntity(json,"UTF-8");

        httpPost = new HttpPost(transformUrl(url));
        httpPost.setEntity(entity);

        // Content-Type is set before the caller's headers; setHeader replaces an existing header
        // of the same name, so a "Content-Type" entry in heads overrides this default.
        httpPost.setHeader("Content-Type","application/json;charset=utf8");

        if (heads != null && heads.size() != 0) {
            Iterator iterator = heads.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry) iterator.next();
                httpPost.setHeader(entry.getKey(), entry.getValue());
            }
        }

        try {
            response = httpclient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            // The body is read before the status is logged. An entity-less response is not read,
            // so responseContent stays null.
            String result = null != resEntity ? EntityUtils.toString(resEntity) : null;

            log.info("The response status is:" + response.getStatusLine());
            if (null != resEntity) {
                log.info("The response content length is:" + resEntity.getContentLength());
                log.info("The response content is:={}", result);
                responseContent = result;
            }

        }catch (ClientProtocolException e) {
            log.error("ClientProtocolException exception message={}, e={}",e.getMessage(), e);

        } catch (ParseException e) {
            log.error("ParseException exception message={}, e={}",e.getMessage(), e);

        } catch (IOException e) {
            log.error("IOException exception message={}, e={}",e.getMessage(), e);

        } finally {
            // Runs even after an exception, so the client and any response are closed on every
            // path.
            closeResponseAndClient(httpclient, response);
        }
        return responseContent;
    }

    /**
     * 上传报告
     *
     * @param address 地址
     * @param data    上传数据
     * @param headers 请求头
     * @return 返回上传结果
     */
    public static String httpUploadReport(String address, String data, Map<String, Object> headers, int connectTime) {
        CloseableHttpClient closeableHttpClient = null;
        CloseableHttpResponse closeableHttpResponse = null;
        // Starts empty, so a reply without an entity returns "", while a failure returns the
        // exception message instead.
        String responseStr = StringUtils.EMPTY;
        try {
            closeableHttpClient = HttpClients.createDefault();
            URL realUrl = new URL(transformUrl(address));

            HttpPost httpPost = new HttpPost(realUrl.toURI());
            // Header values are cast to String; a non-String value throws ClassCastException,
            // which the catch below turns into the returned message.
            headers.forEach((key, value) -> httpPost.addHeader(key, (String) value));

            // A connectTime of 0 keeps the client defaults; otherwise the same millisecond value
            // bounds the wait for a pooled connection, the connect, and each socket read.
            if (0 != connectTime) {
                RequestConfig requestConfig = RequestConfig.custom().setConnectionRequestTimeout(connectTime)
                        .setSocketTimeout(connectTime)
                        .setConnectTimeout(connectTime).build();
                httpPost.setConfig(requestConfig);
            }

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
                    .setCharset(StandardCharsets.UTF_8)
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // data must be a JSON object of string fields; for example
            // {"file":"/tmp/r.zip","name":"r"} becomes a file part "file" plus a text part "name".
            Map<String, String> uploadData = JSONObject.parseObject(data, Map.class);
            uploadData.forEach((key, value) -> {
                // Only the exact key "file" is sent as a file; its value is a local path that is
                // read when the entity is written.
                if (key.equals("file")) {
                    FileBody fileBody = new FileBody(new File(value));
                    multipartEntityBuilder.addPart(key, fileBody);
                } else {
                    try {
                        // Null or blank values are left out entirely rather than sent as empty
                        // fields.
                        if (StringUtils.isNotBlank(value)) {
                            multipartEntityBuilder.addPart(key, new StringBody(value, StandardCharsets.UTF_8));
                        }
                    } catch (UnsupportedEncodingException e) {
                        log.info("addPart error ==> {}", e.getMessage());
                    }
                }
            });
            HttpEntity reqEntity = multipartEntityBuilder.build();
            httpPost.setEntity(reqEntity);

            closeableHttpResponse = closeableHttpClient.execute(httpPost);
            HttpEntity resEntity = closeableHttpResponse.getEntity();

            if (null != resEntity) {
                log.info("Response content length: " + resEntity.getContentLength());
                responseStr = EntityUtils.toString(resEntity, Charset.forName("UTF-8"));
                log.info(responseStr);
            }
            // For a null entity, EntityUtils.consume returns at once; otherwise it releases
            // whatever toString left unread.
            EntityUtils.consume(resEntity);
            log.info("UploadReport HTTP request Success");
        } catch (Exception e) {
            log.error("UploadReport HTTP request Exception. exception message={}, e={}", e.getMessage(), e);
            // The exception message, which may be null, becomes the return value, so callers see
            // it in place of a server reply.
            responseStr = e.getMessage();
        } finally {
            closeResponseAndClient(closeableHttpClient, closeableHttpResponse);
        }
        return responseStr;
    }

    /**
     * SSL请求
     *
     * @param address 地址
     * @param headers 需要设置的头部
     * @return 返回请求结果
     * @throws IOException io异常
     */
    public static String sslGetRequest(String address, Map<String, String> headers) throws IOException {
        URLConnection urlConnection = getUrlConnection(address);
        // These headers are applied after getUrlConnection's, so a caller's "Authorization" entry
        // replaces the Bearer token set there.
        headers.forEach((key, value) -> urlConnection.setRequestProperty(key, value));
        // Reading the input stream sends the request; connection or HTTP errors surface as the
        // declared IOException.
        return IOUtils.toString(urlConnection.getInputStream(), Charset.forName("UTF-8"));
    }

    /**
     * On a malformed address or an open failure, it logs and returns null or the connection opened
     * so far, without the timeouts set below.
     */
    private static URLConnection getUrlConnection(String address) {
        URLConnection urlConnection = null;
        try {
            URL realUrl = new URL(transformUrl(address));
            urlConnection = realUrl.openConnection();
            // 如果请求的地址是codehub的请求,先把token放到header里去，然后再去正常请求
            if (realUrl.getHost().contains("codehub") && address.contains("access_token")) {
                String query = realUrl.getQuery();
                List<NameValuePair> nameValuePairs = URLEncodedUtils.parse(query, Charset.forName("UTF-8"));
                List<NameValuePair> valuePair = nameValuePairs.stream()
                        .filter(item -> "access_token".equals(item.getName()))
                        .collect(Collectors.toList());
                if (valuePair.size() > 0) {
                    // The connection is reopened on the address with the token removed, so the
                    // token travels only in the header.
                    String newUrl = HttpClient.removeParam(address, "access_token");
                    realUrl = new URL(newUrl);
                    urlConnection = realUrl.openConnection();
                    // If the query repeats access_token, only its first value is used.
                    String tokenData = valuePair.get(0).getValue();
                    urlConnection.setRequestProperty("Authorization",
                            "Bearer " + tokenData);
                }
            }

            log.info("getUrlConnection url={}", removeParam(realUrl.toString(), "access_token"));
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
        } catch (IOException | IllegalArgumentException e) {
            log.error("[getUrlConnection] sslGetRequest error url={};  exception={}",
                    removeParam(address, "access_token"), e.getMessage());
        }
        return urlConnection;
    }

    /**
     * remove param from url
     */
    public static String removeParam(String url, String... name) {
        for (String param : name) {
            // Example: with name "access_token", "h?x=1&access_token=abc&y=2" loses
            // "&access_token=abc" and becomes "h?x=1&y=2"; a leading parameter keeps its "?", so
            // "h?access_token=abc&y=2" becomes "h?&y=2".
            url = url.replaceAll("&?"+param+"=[^&]*", "");
        }
        return url;
    }

    /**
     * To request for thirdparty restful API
     *
     * @param urlAddress thirdparty restful AP URL address
     * @param args       request parameters
     * @return the result from API
     */
    public static String sslPostRequest(String urlAddress, String args, Map<String,String> heads) throws GCodeException {

        // Returned only when a non-401 IOException is caught, since the success path returns from
        // inside the try, so it stays null.
        String ret = null;
        OutputStreamWriter osw = null;
        URLConnection con = null;
        try {
            con = getUrlConnection(urlAddress);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            // Custom headers come after the JSON defaults so they can replace them, but the Cookie
            // set below always replaces any Cookie given here.
            if (heads != null && heads.size() != 0) {
                Iterator iterator = heads.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry) iterator.next();
                    con.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // 设置cookie: the signed-in user's session cookie
            cookies = LoginService.getInstance().getCookie();
            con.setRequestProperty("Cookie", cookies);

            // setDoOutput must come before getOutputStream; for an HTTP(S) URL, writing a body
            // also turns the request into a POST.
            con.setDoInput(true);
            con.setDoOutput(true);
            osw = new OutputStreamWriter(con.getOutputStream(),"UTF-8");
            osw.write(args);
            osw.flush();
            con.getOutputStream();
            log.info("sslPostRequest post request Success .");
            // The success path returns here; the finally block still closes the writer.
            return IOUtils.toString(con.getInputStream(), Charset.forName("UTF-8"));

        } catch (IOException e) {
            log.error("sslPostRequest post request Exception. exception message={}",e.getMessage());
            // A 401 is recognized only by "401" appearing in the exception message, as in
            // HttpURLConnection's "Server returned HTTP response code: 401"; a GCodeException with
            // a fixed JSON error body is then thrown.
            if (e.getMessage() != null && e.getMessage().indexOf("401")!=-1){
                throw GCodeException.http401("{\"code\":401,\"errorMsg\":\"\u8bf7\u91cd\u65b0\u767b\u5f55\"}");
            }
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
            } catch (IOException e) {
                log.error(" sslPostRequest post request IOException. exception message={}",e.getMessage());
            }
        }
        return ret;
    }
    /**
     * close httpClient && Response
     *
     * @param closeableHttpClient   httpClient
     * @param closeableHttpResponse response
     */
    public static void closeResponseAndClient(CloseableHttpClient closeableHttpClient,
                                              CloseableHttpResponse closeableHttpResponse) {
        // The client is closed first, then the response; each close has its own try, so a failure
        // in one still attempts the other, and nothing is rethrown.
        try {
            if (closeableHttpClient != null) {
                closeableHttpClient.close();
            }
        } catch (IOException e) {
            log.error(" exception message={}, e={}",e.getMessage(), e);
        }
        try {
            if (closeableHttpResponse != null) {
                closeableHttpResponse.close();
            }
        } catch (IOException e) {
            log.error(" exception message={}, e={}",e.getMessage(), e);
        }
    }

    /**
     * 通过页面的配置信息，用来设置通信地址
     */
    public static String transformUrl(String webSocketUrl){

        if (webSocketUrl.contains("{httpHostName}") || webSocketUrl.contains("{httpPortNum}")) {
            String hostName = GcodeSettingUtils.getSettingProperty("center_setting_webSocket_hostName");
            String portNum = GcodeSettingUtils.getSettingProperty("center_setting_webSocket_portNum");
            boolean localHostEnableFlag = Boolean.parseBoolean(GcodeSettingUtils.getSettingProperty("center_setting_webSocket_local_setting_flag"));

            // If the flag is not "true" (case-insensitive), or either setting is blank, both
            // placeholders are filled from the configuration properties instead.
            if (localHostEnableFlag && StringUtils.isNotBlank(portNum) && StringUtils.isNotBlank(hostName)) {
                webSocketUrl = webSocketUrl.replace("{httpHostName}", hostName).replace("{httpPortNum}", portNum);
            }else {
                webSocketUrl = webSocketUrl.replace("{httpHostName}", ConfigCommonUtils.getProperty("committer.websocket.domain")).replace("{httpPortNum}", ConfigCommonUtils.getProperty("committer.websocket.prot"));
            }
            // Logs the settings values even when the configuration values were the ones used.
            log.info("[ConfigCommitterUtils] tranWebSocketUrl hostName={},portNum={}", hostName, portNum);
        }

        return webSocketUrl;
    }

    /**
     * 发送网络请求
     * @param body: string
     * @param heads 请求头的参数
     * @param method 请求方法
     * @param timeOut  超时时间,单位ms
     */
    public static String httpRequest(String url, String body, Map<String, Object> heads, String method, int timeOut)
            throws Exception{
        HttpURLConnection urlconn = null;
        OutputStream outs = null;
        BufferedOutputStream buffered = null;
        OutputStreamWriter writer = null;
        String result = null;
        try {
            // Unlike the other helpers, the URL is used as given, without transformUrl.
            URL strUrl = new URL(url);

            urlconn = (HttpURLConnection) strUrl.openConnection();
            urlconn.setRequestMethod(method);
            urlconn.setDoOutput(true);
            urlconn.setDoInput(true);
            urlconn.setUseCaches(false);
            urlconn.setAllowUserInteraction(false);
            // A timeOut of 0 falls back to 30 seconds for both connect and read.
            if (timeOut != 0){
                urlconn.setConnectTimeout(timeOut);
                urlconn.setReadTimeout(timeOut);
            }else {
                urlconn.setConnectTimeout(30000);
                urlconn.setReadTimeout(30000);
            }
            urlconn.setRequestProperty("Content-Type","application/json");
            urlconn.setRequestProperty("Accept","application/json");
            if (heads != null && heads.size() > 0){
                Iterator<Map.Entry<String, Object>> irHeads = heads.entrySet().iterator();
                while (irHeads.hasNext()){
                    Map.Entry<String, Object> head = irHeads.next();
                    // Header values go through toString, so a null value throws, and the catch
                    // below rethrows it.
                    urlconn.setRequestProperty(head.getKey(), head.getValue().toString());
                }
            }
            // Only POST or PUT write a body, and only a non-empty one; body must be non-null for
            // those methods.
            if (("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) && body.length() > 0){
                outs = urlconn.getOutputStream();
                buffered = new BufferedOutputStream(outs);
                writer = new OutputStreamWriter(buffered,"UTF-8");
                writer.write(body);
                writer.flush();
            }
            // 200 and 201 read the normal stream, and any status of 400 or above returns the error
            // body as the result rather than throwing; other codes, such as 204 or 3xx, throw with
            // the status message.
            if (urlconn.getResponseCode() == 200 || urlconn.getResponseCode() == 201){
                result = getResponseBody(urlconn.getInputStream());
            }else if (urlconn.getResponseCode() >= 400){
                result = getResponseBody(urlconn.getErrorStream());
            }else {
                throw new Exception(urlconn.getResponseMessage());
            }
        } catch (Exception e) {
            // Every failure, including the one thrown above, is rethrown as a plain Exception
            // carrying only the message; the original type and cause are dropped.
            log.error("error to get response.", e);
            throw new Exception(e.getMessage());
        } finally {
            // Streams are closed innermost first, and disconnect then releases the connection.
            if (writer != null){
                try {
                    writer.close();
                } catch (IOException e) {
                    log.error("close output stream writer error.", e);
                }
            }
            if (buffered != null){
                try {
                    buffered.close();
                } catch (IOException e) {
                    log.error("close buffered output stream error.", e);
                }
            }
            if (outs != null){
                try {
                    outs.close();
                } catch (IOException e) {
                    log.error("close output stream error.", e);
                }
            }
            if (urlconn != null){
                try {
                    urlconn.disconnect();
                    urlconn = null;
                } catch (Exception e) {
                    log.error("disconnect http error.", e);
                }
            }
        }

        return result;
    }

    /**
     * get 或者Post 请求
     * @param method GET/POST
     */
    public static String httpRequest(String strUrl, String body, Map<String, Object> params, Map<String, Object> heads, String method, int timeOut) throws Exception{
        String strParams = "";
        // Builds the query string with keys as given and each value trimmed and URL-encoded, null
        // becoming empty; for example {a:" x y ", b:null} gives "a=x+y&b=", in the map's iteration
        // order.
        if (params != null && params.size() > 0){
            Iterator<Map.Entry<String, Object>> entryIterator = params.entrySet().iterator();
            StringBuilder paramSb = new StringBuilder("");
            while (entryIterator.hasNext()){
                Map.Entry<String, Object> param = entryIterator.next();
                paramSb.append(param.getKey());
                paramSb.append("=");
                paramSb.append(URLEncoder.encode(param.getValue() != null ? param.getValue().toString().trim() : "","UTF-8"));
                paramSb.append("&");
            }
            // Drops the trailing "&" left by the loop.
            if (paramSb.length() > 0){
                paramSb.deleteCharAt(paramSb.length() - 1);
            }
            strParams = paramSb.toString();
        }
        if (StringUtils.isNotBlank(strParams)){
            strUrl = strUrl + "?" + strParams;
        }
        // Any method other than POST (case-insensitive) is sent as GET, so a body is written only
        // for POST.
        return httpRequest(strUrl, body, heads, (method.equalsIgnoreCase("POST") ? "POST" : "GET"),timeOut);
    }

    /**
     * 读取输入流中的内容
     */
    private static String getResponseBody(InputStream ins) throws IOException {
        // A null stream, as getErrorStream can return when there is no error body, yields "".
        if (null == ins) return "";

        StringBuilder stringBuilder = new StringBuilder();
        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators and none are added back, so a multi-line body
                // comes back joined into one line.
                stringBuilder.append(line);
            }
        }
        return stringBuilder.toString();
    }

}
