/*
 * Supplies complaint data to the complaint web page each time a load starts. At load start it
 * turns the JSON content into a ComplainInterfaceMessage and serialises it to JSON. It then
 * injects a script that defines window.complainJSInterface.complainAddInfo, which returns that
 * data as a string and also passes it to a callback if one is given. Load end and load errors are
 * only logged, and loading-state changes are ignored.
 */
package com.huawei.snap.chat.jcefseries.browser.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.snap.chat.model.ComplainInterfaceMessage;
import com.huawei.snap.chat.util.CodeChatBundle;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLoadHandler;
import org.cef.network.CefRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载申诉信息
 *
 */
public class ComplainInterfaceUrlLoadHandler implements CefLoadHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ComplainInterfaceUrlLoadHandler.class);
    /**
     * The app, scene and sub-scene identifiers are read from the message bundle for each handler
     * and copied into every complaint message.
     */
    private final String APP_ID = CodeChatBundle.get("complain.interface.appId");
    private final String SCENE_ID = CodeChatBundle.get("complain.interface.sceneId");
    private final String SUB_SCENE_ID = CodeChatBundle.get("complain.interface.sub.sceneId");
    /**
     * History entries past this count are grouped into one extra field instead of each getting its
     * own key.
     */
    private static final int MAX_HISTORY_DIALOG_COUNT = 5;
    private final Project project;
    private final String content;

    public ComplainInterfaceUrlLoadHandler(String content, Project project) {
        this.project = project;
        this.content = content;
    }

    @Override
    public void onLoadingStateChange(CefBrowser browser, boolean isLoading,
                                     boolean canGoBack, boolean canGoForward) {
    }

    @Override
    public void onLoadStart(CefBrowser browser, CefFrame frame, CefRequest.TransitionType transitionType) {
        // Rebuilt on every load start, so each navigation gets a fresh message that includes the
        // current user name.
        String data = buildComplainMessage(content);
        LOG.info("complainAddInfo: {}", data);
        // The data is embedded as a JavaScript object literal and stringified inside the page, so
        // the page gets a JSON string rather than an object.
        String jsCode = "window.complainJSInterface = {"
            + "    complainAddInfo: function(callback) {"
            + "        var data = " + data + ";"
            + "        data = JSON.stringify(data);"
            + "        if (callback) {"
            + "           callback(data);"
            + "        }"
            + "        return data;"
            + "    }"
            + "};";
        browser.executeJavaScript(jsCode, browser.getURL(), 0);
    }

    @Override
    public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
        LOG.info("Complain interface url load success");
    }

    @Override
    public void onLoadError(CefBrowser browser, CefFrame frame, ErrorCode errorCode, String errorText,
                            String failedUrl) {
        LOG.error("Complain interface load error: errorCode:{}, error:{}", errorCode, errorText);
    }

    /**
     * Parses content as JSON and reads its historyList array. For example, seven entries give
     * dialogCard1 to dialogCard5 for the first five, and dialogCardMore holds the last two. A
     * missing historyList leaves the context empty. Any exception is logged and whatever was
     * gathered so far is kept, so a message is still returned.
     */
    private String buildComplainMessage(String content) {
        JSONObject additionalContext = new JSONObject();
        JSONArray moreHistory = new JSONArray();
        try {
            JSONObject jsonObjectMessage = JSONObject.parseObject(content);
            JSONArray historyList = jsonObjectMessage.getJSONArray("historyList");
            if (historyList != null) {
                for (int index = 0; index < historyList.size(); index++) {
                    if (index < MAX_HISTORY_DIALOG_COUNT) {
                        additionalContext.put("dialogCard" + (index + 1), historyList.getString(index));
                    } else {
                        moreHistory.add(historyList.getString(index));
                    }
                }
                if (!moreHistory.isEmpty()) {
                    // Stored as the array's JSON text, not as a nested array.
                    additionalContext.put("dialogCardMore", moreHistory.toString());
                }
            }
        } catch (Exception ex) {
            LOG.error("create complain message error: {}", ex.getMessage());
        }

        // Fixed light and dark background colours sent to the page with the message.
        Map<String, String> bgContextColor = new HashMap<>();
        bgContextColor.put("backgroundColorLight", "#f1f3f5");
        bgContextColor.put("backgroundColorNight", "#202224");
        ComplainInterfaceMessage complainInterfaceMessage = new ComplainInterfaceMessage(APP_ID, SCENE_ID,
            SUB_SCENE_ID, LoginService.getInstance().getUserName(), "",
            false, additionalContext, bgContextColor);

        return JSON.toJSONString(complainInterfaceMessage);
    }
}
