package com.huawei.snap.chat.agent.codeagent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.HttpStatusCode;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.handler.part.ToolPartHandler;
import com.huawei.snap.chat.agent.codeagent.util.SessionSubSessionMapping;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessageDoneVO;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessagePayload;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.utcore.common.i18n.I18nBundle;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import okhttp3.Response;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeAgentKernelService {
	private static final Logger log = LoggerFactory.getLogger(CodeAgentKernelService.class);
	private volatile boolean isDeliveryAck = true;
	Project project;
	private QuestionBodyData body;
	private String sessionId = "";
	private Map<String, Boolean> sessionStatus = new HashMap<>();
	private SessionSubSessionMapping sessionSubSessionMapping = new SessionSubSessionMapping();
	private String sendId;
	private final BlockingDeque<JSONObject> agentMessageQueue = new LinkedBlockingDeque<>();
	private volatile long lastDeliveryAck;
	public static final Map<String, String> temSessionIdMap = new ConcurrentHashMap<>();

	private JSONObject getUpdateRequestBody(String messageValue) {
		JSONObject messageObj = (JSONObject) JSON.parse(messageValue);
		String agentId = messageObj.getString("agentID");
		String agentIdTransformed = "";
		// The webview agent names are mapped to the kernel's agent ids: "CodeAgent" becomes
		// "build" and "AgentTeam" becomes "team-leader"; any other id passes through unchanged. A
		// missing agentID gives a null string, and switching on it throws.
		switch (agentId) {
			case "CodeAgent": {
				agentIdTransformed = "build";
				break;
			}
			case "AgentTeam": {
				agentIdTransformed = "team-leader";
				break;
			}
			default: {
				agentIdTransformed = agentId;
				break;
			}
		}
		messageObj.put("agentID", agentIdTransformed);
		JSONObject requestBody = new JSONObject();
		JSONArray tasks = new JSONArray();
		// The kernel takes a batch, so the single task is wrapped as {"tasks":[task]}.
		tasks.add(messageObj);
		requestBody.put("tasks", tasks);
		return requestBody;
	}

	private void sendUpdateCronTaskResult(JSONObject respObj, boolean success, String error) {
		JSONObject result = new JSONObject();
		result.put("type", ChatMessagePostType.RETURN_UPDATE_CRON_TASK.getType());
		JSONObject value = new JSONObject();
		// results must be present and non-empty even on success, because its first entry is echoed
		// back as the task.
		JSONArray results = respObj.getJSONArray("results");
		if (success) {
			value.put("success", true);
		} else {
			value.put("success", false);
			// A caller-supplied error wins; only a blank one falls back to the kernel's first
			// result message.
			value.put("error", StringUtils.isBlank(error) ? getErrorMessage(respObj.getJSONArray("results")) : error);
		}
		value.put("task", results.get(0));
		result.put("value", value);
		ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(result), false, false);
	}

	/**
	 * 处理立即执行请求
	 *
	 * @param messageValue 定时任务执行信息
	 */
	public void fireCronTask(String messageValue) {
		ApplicationManager.getApplication().executeOnPooledThread(() -> {
			log.info("fireCronTask start, messageValue : {}", messageValue);
			try {
				String projectPath = project.getBasePath();
				String path = "/cag/cron/tasks/fire?directory=" + projectPath;
				JSONObject requestBody = getFireCornTaskRequestBody(messageValue);
				String resp = OkHttpUtil.post(getKernelServerAddress() + path, new HashMap<>(),
						OkHttpUtil.getRequestBody(requestBody));
				log.debug("fireCronTask resp : {}", resp);
				JSONObject respObj = JSON.parseObject(resp);
				sendFireCronTaskResult(respObj, "");
			} catch (Exception e) {
				log.error("fireCronTask error : {}", e.getMessage());
				// On any exception the webview still receives a failure reply with the localized
				// tip, so it never waits on a missing answer.
				sendFireCronTaskResult(new JSONObject(),
						I18nBundle.message("scheduled.task.execute.exception.tip"));
			}
		});
	}

	private JSONObject getFireCornTaskRequestBody(String messageValue) {
		JSONObject fireRequestBody = new JSONObject();
		Object idsObj = JSON.parse(messageValue);
		// Accepts either a bare id array or an object holding "ids"; any other JSON leaves the
		// body as {} with no ids.
		if (idsObj instanceof JSONArray) {
			fireRequestBody.put("ids", idsObj);
		} else if (idsObj instanceof JSONObject) {
			fireRequestBody.put("ids", ((JSONObject) idsObj).getJSONArray("ids"));
		}
		return fireRequestBody;
	}

	private void sendFireCronTaskResult(JSONObject respObj, String error) {
		JSONObject result = new JSONObject();
		result.put("type", ChatMessagePostType.RETURN_FIRE_CRON_TASK.getType());
		JSONObject value = new JSONObject();
		// Success is judged only by firedCount; a missing count reads as 0 and is reported as
		// failure.
		if (respObj.getIntValue("firedCount") > 0) {
			value.put("success", true);
		} else {
			value.put("success", false);
			value.put("error", StringUtils.isBlank(error) ? getErrorMessage(respObj.getJSONArray("results")) : error);
		}
		result.put("value", value);
		ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(result), false, false);
	}

	private String getErrorMessage(JSONArray results) {
		// Null results give an empty message. An empty array still throws on get(0).
		if (results == null) {
			return "";
		}
		// Only the first result's message is reported, even when several tasks failed.
		JSONObject result = (JSONObject) results.get(0);
		return result.getString("message");
	}

	/**
	 * 获取定时任务日志列表
	 *
	 * @param messageValue 定时任务日志列表信息
	 */
	public void searchCornTaskLogs(String messageValue) {
		ApplicationManager.getApplication().executeOnPooledThread(() -> {
			log.info("searchCornTaskLogs start, messageValue : {}", messageValue);
			try {
				String projectPath = project.getBasePath();
				Object messageObj = JSON.parse(messageValue);
				String status = ((JSONObject) messageObj).getString("status");
				String sessionStatus = ((JSONObject) messageObj).getString("sessionStatus");
				String humanSchedule = ((JSONObject) messageObj).getString("humanSchedule");
				String firedAtStart = ((JSONObject) messageObj).getString("firedAtStart");
				String firedAtEnd = ((JSONObject) messageObj).getString("firedAtEnd");
				int pageSize = ((JSONObject) messageObj).getIntValue("pageSize");
				int pageNum = ((JSONObject) messageObj).getIntValue("pageNum");
				// Parameter values are appended without URL encoding, so they must already be
				// query-safe. A missing pageSize or pageNum is sent as 0.
				String path = "/cag/cron/tasks/logs?directory=" + projectPath
						+ "&pageSize=" + pageSize
						+ "&pageNum=" + pageNum;
				StringBuilder pathBuilder = new StringBuilder();
				if (StringUtils.isNotBlank(status)) {
					pathBuilder.append("&status=").append(status);
				}
				if (StringUtils.isNotBlank(sessionStatus)) {
					pathBuilder.append("&sessionStatus=").append(sessionStatus);
				}
				if (StringUtils.isNotBlank(humanSchedule)) {
					pathBuilder.append("&humanSchedule=").append(humanSchedule);
				}
				if (StringUtils.isNotBlank(firedAtStart)) {
					pathBuilder.append("&firedAtStart=").append(firedAtStart);
				}
				if (StringUtils.isNotBlank(firedAtEnd)) {
					pathBuilder.append("&firedAtEnd=").append(firedAtEnd);
				}
				path = path + pathBuilder.toString();
				String resp = OkHttpUtil.get(getKernelServerAddress() + path, new HashMap<>(), null);
				log.debug("searchCornTaskLogs resp : {}", resp);
				JSONObject respObj = JSON.parseObject(resp);
				// The kernel signals failure through a non-blank "error" field, not through the
				// HTTP call.
				sendSearchCornTaskLogsResult(respObj, StringUtils.isBlank(respObj.getString("error")), "");
			} catch (Exception e) {
				log.error("searchCornTaskLogs error : {}", e.getMessage());
				sendSearchCornTaskLogsResult(new JSONObject(),false,
						I18nBundle.message("scheduled.task.log.list.exception.tip"));
			}
		});
	}

	private void sendSearchCornTaskLogsResult(JSONObject respObj, boolean success, String error) {
		JSONObject result = new JSONObject();
		result.put("type", ChatMessagePostType.RETURN_LOGS_CRON_TASK.getType());
		if (success) {
			// The kernel response object is sent back as the value, with success and error added
			// to it.
			respObj.put("success", success);
		} else {
			respObj.put("success", success);
			respObj.put("error", StringUtils.isBlank(error) ? getError(respObj.getJSONArray("error")) : error);
		}
		result.put("value", respObj);
		ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(result), false, false);
	}

	public JSONObject getLatestSessionHistoryObj(Project project, String lastestChatId) {
		// Kernel session ids carry a "ses_" prefix; it is added only when absent, so ids with or
		// without it reach the same session.
		if (!lastestChatId.startsWith("ses_")) {
			lastestChatId = "ses_" + lastestChatId;
		}
		JSONObject historyObj = new JSONObject();
		try {
			String tempUrl = getKernelServerAddress() + "/cag/session/" + lastestChatId;
			String response = OkHttpUtil.get(tempUrl, new HashMap<>(), null);
			// An "Unauthorized" body yields an empty object, so callers must handle a history with
			// no chatId.
			if ("Unauthorized".equals(response)) {
				log.error("Authentication failed: {}", response);
				return historyObj;
			}
			JSONObject tempObj = JSONObject.parseObject(response);
			if (tempObj == null) {
				return historyObj;
			}
			historyObj.put("chatId", tempObj.getString("id"));
			JSONObject extraParams = null;
			String extraInfo = null;
			if (tempObj.containsKey("metadata")) {
				JSONObject metadata = tempObj.getJSONObject("metadata");
				// originSession holds the session's own extraParams as a JSON string; when it is
				// absent, a minimal set is rebuilt from title and status.
				extraParams = JSONObject.parseObject(metadata.getString("originSession"));
				extraInfo = metadata.getString("extraInfo");
			}
			if (extraParams == null) {
				extraParams = new JSONObject();
				extraParams.put("title", tempObj.getString("title"));
				extraParams.put("status", tempObj.getJSONObject("status"));
			}
			extraParams.put("chatId", tempObj.getString("id"));
			extraParams.put("isNeedShare", false);
			JSONObject selectedGpt = extraParams.getJSONObject("selectedGpt");
			if (selectedGpt == null) {
				selectedGpt = new JSONObject();
			}
			// Sessions saved without an agent fall back to the project's last used agent, so the
			// webview always has an agent_id.
			if (StringUtils.isEmpty(selectedGpt.getString("agent_id"))) {
				selectedGpt.put("agent_id", ChatMessageUtil.getLastAgentId(project));
			}
			extraParams.put("selectedGpt", selectedGpt);
			extraParams.put("extraInfo", extraInfo);
			historyObj.put("extraParams", extraParams);
		} catch (Exception e) {
			log.error("getLatestSessionHistoryObj error : {}", e.getMessage(), e);
		}
		return historyObj;
	}

	public void sendDoneMessageWithJsonRes(ChatMessageManager chatMessageManager, String status, JSONObject jsonRes) {
		// Idle events carry the session id under properties, unlike part events, which carry it at
		// the top level.
		String sessionId = jsonRes.getJSONObject("properties").getString("sessionID");
		log.info("session idle: {}", sessionId);
		log.info("agent message queue info: {}", agentMessageQueue.toString());
		AgentMessage agentMessage = new AgentMessage();
		AgentMessageDoneVO agentMessageDoneVO = new AgentMessageDoneVO();
		agentMessageDoneVO.setParentId(getParentSessionId(sessionId));
		// sessionId is the root session and selfSessionId the one that finished, so the webview
		// can place a sub-agent's done under its top-level chat.
		agentMessageDoneVO.setSessionId(getRootMainSessionId(sessionId));
		agentMessageDoneVO.setSelfSessionId(sessionId);
		agentMessageDoneVO.setStatus(status);
		agentMessage.setPayload(agentMessageDoneVO);
		agentMessage.setSendId(sendId);
		agentMessage.setType(AgentMessageType.AGENT_MESSAGE_DONE.getType());
		chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
		log.info("success send idle message, message: {}", JSON.toJSONString(agentMessage));
	}

	public void sendDoneMessageWithChatId(ChatMessageManager chatMessageManager, String status, JSONObject part) {
		log.info("send done info");
		String sessionId = part.getString("sessionID");
		AgentMessage agentMessage = new AgentMessage();
		AgentMessageDoneVO agentMessageDoneVO = new AgentMessageDoneVO();
		agentMessageDoneVO.setParentId(getParentSessionId(sessionId));
		agentMessageDoneVO.setSessionId(getRootMainSessionId(sessionId));
		agentMessageDoneVO.setSelfSessionId(sessionId);
		agentMessageDoneVO.setStatus(status);
		agentMessageDoneVO.setMessageId(part.getString("messageID"));
		agentMessage.setPayload(agentMessageDoneVO);
		agentMessage.setSendId(sendId);
		agentMessage.setType(AgentMessageType.AGENT_MESSAGE_DONE.getType());
		chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
		log.info("success send done message, message: {}", JSON.toJSONString(agentMessage));
	}

	public void sendDoneMessageWithSessionId(String status, String sessionId) {
		log.info("send done info");
		AgentMessage agentMessage = new AgentMessage();
		AgentMessageDoneVO agentMessageDoneVO = new AgentMessageDoneVO();
		agentMessageDoneVO.setParentId(getParentSessionId(sessionId));
		agentMessageDoneVO.setSessionId(getRootMainSessionId(sessionId));
		agentMessageDoneVO.setSelfSessionId(sessionId);
		agentMessageDoneVO.setStatus(status);
		agentMessage.setPayload(agentMessageDoneVO);
		agentMessage.setSendId(sendId);
		agentMessage.setType(AgentMessageType.AGENT_MESSAGE_DONE.getType());
		ChatMessageManager.getInstance(project).sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
		log.info("success send done message, message: {}", JSON.toJSONString(agentMessage));
	}

	public void sendServerKilled(ChatMessageManager chatMessageManager) {
		// 下发 server killed 事件
		AgentMessage agentMessage = new AgentMessage();
		// The server-killed event may arrive before any ack, so a send id is created when none has
		// been stored yet.
		agentMessage.setSendId(getOrCreateSendId());
		agentMessage.setType(AgentMessageType.SERVER_KILLED.getType());
		AgentMessagePayload agentMessagePayload = new AgentMessagePayload();
		agentMessagePayload.setSessionId("");
		agentMessage.setPayload(agentMessagePayload);
		chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), false, false);
	}

	/**
	 * set chat message tmp chat id and chat id
	 *
	 * @param chatMessage chat message
	 * @param part        message part json object
	 */
	public static void setChatMessageWithChatId(ChatMessage chatMessage, JSONObject part) {
		chatMessage.setAnswerId(part.getString("messageID"));
		chatMessage.setChatId(part.getString("sessionID"));
		// A session first shown under a temporary id keeps that id on its messages, so the webview
		// can match them to the placeholder chat.
		if (temSessionIdMap.containsKey(part.getString("sessionID"))) {
			chatMessage.setTmpChatId(temSessionIdMap.get(part.getString("sessionID")));
		}
	}

	public static void setTmpChatId(JSONObject jsonObject, String sessionId) {
		if (temSessionIdMap.containsKey(sessionId)) {
			jsonObject.put("tmpChatId", temSessionIdMap.get(sessionId));
		}
	}

	public void updateSpecCustomInfo(JSONObject jsonObjectMessage) {
		ApplicationManager.getApplication().executeOnPooledThread(() -> {
			try {
				String sessionId = jsonObjectMessage.getString("chatId");
				String value = jsonObjectMessage.getString("value");
				if (StringUtils.isEmpty(sessionId)) {
					log.info("sessionId is empty , message is :{}", jsonObjectMessage.toJSONString());
					return;
				}
				String mergedExtraInfoStr = value;
				try {
					// Stored extraInfo is merged with the frontend's, frontend keys winning. If
					// either step fails, the raw frontend value is sent instead and unsent stored
					// keys are dropped.
					JSONObject mergedExtraInfo = getExtraInfoObj(sessionId);
					JSONObject frontendExtraInfo = JSONObject.parseObject(value);
					if (frontendExtraInfo != null) {
						mergedExtraInfo.putAll(frontendExtraInfo);
						mergedExtraInfoStr = mergedExtraInfo.toJSONString();
					}
				} catch (Exception mergeEx) {
					log.warn("merge extraInfo failed, fallback to raw value: {}", mergeEx.getMessage());
				}
				Map<String, String> header = new HashMap<>();
				header.put("Content-Type", "application/json");
				header.put("User-Agent", "insomnia/11.1.0");
				Map<String, String> body = new HashMap<>();
				body.put("extraInfo", mergedExtraInfoStr);
				String url = getKernelServerAddress() + String.format("/cag/session/%s", sessionId);
				OkHttpUtil.patchByFunc(url, header, OkHttpUtil.getRequestBody(body),(responseBody, code, message) -> {
					// Only 2xx codes count as success; the response body is read only on failure,
					// for the log.
					if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
						log.info("send extraInfo to kernel success: code={}, message={}", code, message);
					} else {
						log.error("error when send extraInfo to kernel: code={}, message={}, responseBody={}",
								code, message, responseBody.string());
					}
				});
				// The history list is refreshed right after the patch is issued and does not wait
				// for its callback.
				ChatMessageManager.getInstance(project).sendChatHistoryListByAgent(new JSONObject());
			} catch (Exception e) {
				log.error("Update Spec CustomInfo Error : {}", e.getMessage(), e);
			}
		});
	}

	public void updateMessageExtraInfo(JSONObject jsonObjectMessage) {
		ApplicationManager.getApplication().executeOnPooledThread(() -> {
			try {
				JSONObject valueJson = jsonObjectMessage.getJSONObject("value");
				if (valueJson == null) {
					return;
				}
				Map<String, String> header = new HashMap<>();
				header.put("Content-Type", "application/json");
				header.put("User-Agent", "insomnia/11.1.0");
				// The extraInfo object is sent as the whole PATCH body; its keys are not checked
				// here.
				Map<String, Object> body = valueJson.getJSONObject("extraInfo");
				String sessionID = valueJson.getString("sessionID");
				String messageID = valueJson.getString("messageID");
				String url = getKernelServerAddress() + String.format("/cag/session/%s/message/%s/extra-info", sessionID, messageID);
				OkHttpUtil.patchByFunc(url, header, OkHttpUtil.getRequestBody(body),(responseBody, code, message) -> {
					if (code >= HttpStatusCode.SUCCESS.getCode() && code < HttpStatusCode.MULTIPLE_CHOICES.getCode()) {
						log.info("updateMessageExtraInfo request to Server success: code={}, message={}", code, message);
					} else {
						log.error("error when updateMessageExtraInfo request to Server: code={}, message={}, responseBody={}",
								code, message, responseBody.string());
					}
				});
			} catch (Exception e) {
				log.error("Update Message ExtraInfo Error : {}", e.getMessage(), e);
			}
		});
	}

	public void lazyLoadSubagentMsgs(JSONObject jsonObjectMessage) {
		ApplicationManager.getApplication().executeOnPooledThread(() -> {
			String subAgentSessionId = jsonObjectMessage.getString("subAgentSessionId");
			String sessionId = jsonObjectMessage.getString("sessionId");
			String untilMessageCreatedTime = jsonObjectMessage.getString("untilMessageCreatedTime");
			String subSessionDetail = "";
			String cursorObject = "";
			try {
				Response withResponse = OkHttpUtil.getWithResponse(
						getKernelServerAddress() + String.format("/cag/session/%s/message", subAgentSessionId)
								+ "?limit=" + 11 + "&before=" + untilMessageCreatedTime,
						new HashMap<>(), null);
				if ("Unauthorized".equals(withResponse)) {
					log.error("Authentication failed: {}", withResponse);
				}
				// If the request fails, detail stays "" and the webview still gets an empty
				// subMsgs list with an empty cursor.
				subSessionDetail = withResponse.body().string();
				cursorObject = withResponse.header("x-next-cursor");
			} catch (IOException e) {
				log.error("get subSessionDetail failed");
			}
			JSONArray subSessionInfo = new JSONArray();
			// Only an array body is parsed. Any other body, such as an error message, is logged
			// and replaced by an empty list.
			if (subSessionDetail.startsWith("[")) {
				subSessionInfo = JSON.parseArray(subSessionDetail);
				// File diffs found in the sub-agent's tool parts are sent against the main session
				// id, not the sub-session.
				new ToolPartHandler().collectAndSendFileDiffFromResponse(subSessionDetail, this, sessionId);
			} else {
				log.info("sessionDetail: {}", JSONObject.toJSONString(subSessionDetail));
			}
			JSONObject valueObj = new JSONObject();
			valueObj.put("sessionId", sessionId);
			valueObj.put("subMsgs", subSessionInfo);
			valueObj.put("nextCursor", cursorObject);
			ChatMessage chatMessage = new ChatMessage();
			chatMessage.setType(ChatMessagePostType.RETURN_SUBAGENT_DETAILS.getType());
			chatMessage.setValue(JSONObject.toJSONString(valueObj));
			ChatMessageManager.getInstance(project).sendCodeAgentMessage(JSON.toJSONString(chatMessage), false, false);
		});
	}

	public String getRootMainSessionId(String sessionId) {
		String tempSessionId = sessionId;
		// Walks the sub-session chain upward until a session has no main session, so a nested
		// sub-agent reports its top-level session. A cycle in the mapping would loop here forever.
		while (!StringUtils.isEmpty(sessionSubSessionMapping.getMainSessionId(tempSessionId))) {
			tempSessionId = sessionSubSessionMapping.getMainSessionId(tempSessionId);
		}
		return tempSessionId;
	}

	public String getParentSessionId(String sessionId) {
		// An unmapped session yields "" rather than null, so done messages for a root session
		// carry an empty parent id.
		if (StringUtils.isEmpty(sessionSubSessionMapping.getMainSessionId(sessionId))) {
			return "";
		}
		return sessionSubSessionMapping.getMainSessionId(sessionId);
	}

	public boolean isEnableOpenAgent() {
		// The agent is enabled only after the project's base path has been recorded in the
		// persisted init flags.
		if (!CodeElfPersistentState.getInstance().getProjectInitFlag().containsKey(project.getBasePath())) {
			return false;
		}
		return true;
	}

	public static String getWebViewLog(String logMsg) {
		// Logs over 1000 characters are cut to their last 300; e.g. a 1500-character message keeps
		// characters 1200 to 1499. Messages of exactly 1000 pass through whole.
		if (logMsg.length() > 1000) {
			return logMsg.substring(logMsg.length() - 300);
		}
		return logMsg;
	}

	public String getOrCreateSendId() {
		// A blank sendId yields a fresh random UUID each call, and it is not stored, so two calls
		// before the first ack return different ids.
		if (StringUtils.isEmpty(sendId)) {
			return UUID.randomUUID().toString();
		} else {
			return sendId;
		}
	}

	/**
	 * DeliveryAck
	 *
	 * @param jsonObjectMessage webview传给代码文的数据
	 */
	public void deliveryAck(JSONObject jsonObjectMessage) {
		log.info("webview Delivery Ack");
		// The webview's sendId is kept and stamped on every later done and agent message until the
		// next ack replaces it.
		sendId = jsonObjectMessage.getString("sendId");
		isDeliveryAck = true;
		// Both fields are volatile because the queue is drained on a pooled thread while acks
		// arrive on another.
		lastDeliveryAck = System.currentTimeMillis();
		// 收到ack消息后尝试发送
		ApplicationManager.getApplication().executeOnPooledThread(this::sendAgentMessageQueue);
	}
}
