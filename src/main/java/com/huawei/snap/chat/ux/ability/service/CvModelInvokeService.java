/*
 * Uploads a PNG image and a JSON file as one multipart POST to a model endpoint taken from
 * environment properties, then writes the reply's decoded image and JSON text beside the inputs as
 * result.png and result.json. invokeCVModel checks the inputs, builds and sends the request, and
 * hands the open response entity to parseResponse, which reads it, writes both files and releases
 * the entity. Every failure is logged and swallowed, so callers get no result value and learn of
 * success only by the result files appearing.
 */
package com.huawei.snap.chat.ux.ability.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.EnvPropertiesKey;
import com.huawei.codeelf.common.util.EnvUtils;
import com.intellij.openapi.util.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Base64;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CvModelInvokeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CvModelInvokeService.class);

    /**
     * Sent unchanged as the csb-token header on every request.
     */
    private static final String MODE_ID = "<CSB_TOKEN>";

    /**
     * Read once per instance when it is constructed; later property changes are not seen by an
     * existing instance.
     */
    private final String modelUrl = EnvUtils.getProperty(EnvPropertiesKey.UX_CV_MODEL_URL);

    public void invokeCVModel(File inputImage, File answerJson) {
        if (inputImage == null || answerJson == null) {
            LOGGER.error("The design draft description file is null!");
            return;
        }
        // Both files must exist; if either is missing, nothing is sent and no result files are
        // written.
        if (!inputImage.exists() || !answerJson.exists()) {
            LOGGER.error("The design draft description file does not exist!");
            return;
        }
        // The image part is always labelled PNG, whatever format the file really has.
        FileBody imageBin = new FileBody(inputImage, ContentType.IMAGE_PNG);
        FileBody jsonBin = new FileBody(answerJson, ContentType.APPLICATION_JSON);
        HttpEntity reqEntity = MultipartEntityBuilder.create()
                .addPart("image", imageBin)
                .addPart("json", jsonBin)
                .build();
        HttpPost httpPost = new HttpPost(this.modelUrl);
        httpPost.setEntity(reqEntity);
        httpPost.setHeader("csb-token", MODE_ID);
        // A new client is created for each call, and try-with-resources closes the response before
        // the client.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
                CloseableHttpResponse response = httpClient.execute(httpPost)) {
            HttpEntity entity = response.getEntity();
            // Parsing must happen inside the try block, because the entity's stream is only
            // readable while the response is still open.
            this.parseResponse(entity, inputImage, answerJson);
        } catch (IOException e) {
            LOGGER.error("Failed to invoke the CV parsing service.");
        }
    }

    private void parseResponse(HttpEntity responseEntity, File inputImage, File answerJson) {
        try {
            // The whole body is read into a string first; a body that is not a JSON object raises
            // JSONException, which is caught below.
            JSONObject responseObj = JSON.parseObject(EntityUtils.toString(responseEntity));
            String imageStr = responseObj.getString("image");
            if (imageStr == null) {
                LOGGER.error("The image returned by the model is abnormal.");
                return;
            }
            // A malformed Base64 payload throws IllegalArgumentException, which is logged as an
            // abnormal image.
            byte[] image = Base64.getDecoder().decode(imageStr);
            // The image is written before the JSON text, so a failure while writing the JSON can
            // leave result.png without result.json.
            Path imagePath = Path.of(inputImage.getParent(), "result.png");
            FileUtil.writeToFile(imagePath.toFile(), image);
            String json = responseObj.getString("json");
            Path jsonPath = Path.of(answerJson.getParent(), "result.json");
            FileUtil.writeToFile(jsonPath.toFile(), json);
        } catch (IOException e) {
            LOGGER.error("Failed to parse the CV result.");
        } catch (IllegalArgumentException e) {
            LOGGER.error("The image returned by the model is abnormal.");
        } catch (JSONException e) {
            LOGGER.error("The JSON file returned by the model is abnormal.");
        } finally {
            // Runs on every path, so the entity is consumed even when parsing or writing fails.
            EntityUtils.consumeQuietly(responseEntity);
        }
    }
}
