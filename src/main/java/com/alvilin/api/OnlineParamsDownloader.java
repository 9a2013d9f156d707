/*
 * Downloads a parameters file over HTTP GET into a caller-supplied File. It uses a numeric
 * sequence carried in the ETag header to skip downloads that would not be newer. The caller passes
 * a one-element etagHolder holding the locally stored sequence. It is sent as a request ETag,
 * compared with the server's ETag on a 200 reply, and replaced with the server value only after
 * the body has been copied to the file. A null return means a blank URL or a skipped update;
 * otherwise the same File is returned whether or not its contents were written.
 */
package com.alvilin.api;

import android.util.Log;

import com.alvilin.common.api.http.BasicAuthHttpApi;
import com.alvilin.common.api.http.HttpClientUtils;
import com.alvilin.common.util.FileUtil;
import com.alvilin.common.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class OnlineParamsDownloader {

    /**
     * etagHolder is both input and output: element 0 is read before the request and replaced after
     * a successful copy, so the caller should keep it to send on the next call.
     */
    public static File download(String url, File file, String[] etagHolder) {
        if (StringUtil.isBlank(url)) {
            return null;
        }
        InputStream inputStream = null;

        DefaultHttpClient httpClient = HttpClientUtils.newHttpClient();
        try {
            String clientInfo = HttpClientUtils.toJsonParams();
            Log.d("OnlineParamsApi", "norvaleInfo = " + clientInfo);
            HttpGet httpGet = new HttpGet(url);
            httpGet.addHeader("Accept-Encoding", "gzip");
            if (!StringUtil.isBlank(clientInfo)) {
                httpGet.addHeader("User-Agent", URLEncoder.encode(clientInfo));
            }
            // 加入本地sequence控制更新
            if(etagHolder != null && !StringUtil.isBlank(etagHolder[0])){
                httpGet.addHeader("ETag", etagHolder[0]);
            }else {
                // With no stored sequence, "0" is sent, and a local value of 0 is never treated as
                // up to date below.
                httpGet.addHeader("ETag", "0");
            }
            
            HttpResponse response = BasicAuthHttpApi.executeWithFallback(httpGet,
                    httpClient);
            int statusCode = response.getStatusLine().getStatusCode();
            Log.v("OnlineParamsApi", "statusCode: " + statusCode);

            if (statusCode != HttpStatus.SC_OK) {
                // Non-200 replies are drained so the connection can be released; the method still
                // falls through and returns file.
                response.getEntity().consumeContent();
                Log.v("OnlineParamsApi", "get file from network failed");
            } else {
                //如果服务器返回正确的ETag
                String etag = "";
                Header[] etagHeaders = response.getHeaders("ETag");
                if(etagHeaders != null && etagHeaders.length > 0 && etagHeaders[0] != null){
                    if(StringUtil.isArrayNotEmpty(etagHolder)){
                        etag = etagHeaders[0].getValue();
                        long remoteSequence = 0L;
                        long localSequence = 0L;
                        try{
                            remoteSequence = Long.parseLong(etag);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        try{
                            localSequence = Long.parseLong(etagHolder[0]);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        Log.v("OnlineParamsApi", "norvaleParams~~~~~~~~~~~~~~remote sequence is: "
                                + etag + ", local sequence is: " + etagHolder[0]);  
                        // A value that fails to parse counts as 0. Example: local "12" with remote
                        // "12" or "9" skips and returns null; local "12" with remote "13"
                        // downloads; local "0" always downloads; a non-numeric remote parses to 0,
                        // so any positive local skips.
                        if(etag != null && localSequence >= remoteSequence && localSequence != 0){
                            Log.v("OnlineParamsApi", "norvaleParams~~~~~~~~remote sequence is same with last time don't update");
                            response.getEntity().consumeContent();
                            return null;
                        }
                    }         
                }else{
                    Log.v("OnlineParamsApi", "etag not support");
                }

                inputStream = HttpClientUtils.getContentStream(response.getEntity());
              
                if (FileUtil.copyStreamToFile(inputStream, file)) {
                    if(StringUtil.isArrayNotEmpty(etagHolder)){
                        // Updated only after the copy succeeds, so a failed write keeps the old
                        // sequence and the next call tries again.
                        etagHolder[0] = etag;
                    }
                    Log.v("OnlineParamsApi", "get file from network success");
                } else {
                    Log.v("OnlineParamsApi", "get file from network failed");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtil.closeQuietly(inputStream);
        }

        return file;
    }

}
