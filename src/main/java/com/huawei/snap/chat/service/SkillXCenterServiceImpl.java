/*
 * Fetches the current user's skill list from a remote skill center, downloads each skill whose
 * file MD5 differs from the one recorded locally, and unpacks it into the enterprise skill
 * directory. queryAndDownloadSkill chains hcQuerySkillList and hcDownloadSkill; the latter pages
 * through the full list via getHcSkillSearchResponses, filters it against TeamSkillMd5.txt with
 * filterHcSkillByMd5, asks hcGetSkillDownloadResponse for a download descriptor per skill, then
 * fetches the zip bytes, extracts them and deletes the zip. TeamSkillMd5.txt holds name=md5 lines
 * and is the only state carried between runs, so a skill is fetched again only when it is missing
 * from that file or its MD5 has changed. Network and parse failures in the query helpers come back
 * as empty strings, which the callers treat as nothing to do.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.snap.chat.model.HcXCenterSearchResponse;
import com.huawei.snap.chat.skills.SkillApplicationService;
import com.huawei.snap.chat.skills.SkillXCenterService;
import com.huawei.snap.chat.util.FileUtils;
import com.huaweicloud.sdk.core.http.HttpResponse;
import com.intellij.openapi.project.Project;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import okhttp3.Request;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkillXCenterServiceImpl implements SkillXCenterService {
    private static final Logger log = LoggerFactory.getLogger(SkillXCenterServiceImpl.class);

    /**
     * Name of the name=md5 record kept inside the enterprise skill directory; it decides which
     * skills are downloaded again.
     */
    private static final String SKILL_MD5_TXT = "TeamSkillMd5.txt";

    private static final int SKILL_QUERY_TYPE = 0;

    private static final int SKILL_QUERY_SCOPE = 1;

    /**
     * Appended to the download base URL, so skill id 42 yields the base URL followed by "/42".
     */
    private static final String SKILL_DOWNLOAD_ID = "/%s";

    /**
     * Value of the "code" field that hcGetSkillDownloadResponse accepts; any other code gives an
     * empty result.
     */
    private static final int SKILL_CENTER_RESPONSE_SUCCESS_CODE = 0;

    /**
     * Always starts from page 1 with page size 100, whatever page and pageSize hold; later pages
     * are fetched inside getHcSkillSearchResponses.
     */
    @Override
    public void queryAndDownloadSkill(Project project, String token, int page, int pageSize) throws IOException {
        String sillListResponse = hcQuerySkillList(project, 1, 100);
        hcDownloadSkill(project, sillListResponse, token);
    }

    /**
     * Returns the raw body of one list page, or an empty string when no response arrives or
     * anything throws, so callers must treat "" as no data.
     */
    public String hcQuerySkillList(Project project, int pageNum, int pageSize) {
        String queryUrl = TsBotServiceUtil.getSkillCenterQueryUrl();
        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        headers.put("Agent-Type", AgentType.PROMPT_CENTER.getType());

        try {
            // Parameters map each name to a value list, as syncGet takes them; each list holds one
            // value, and current_user_filter is sent as the text "true".
            LinkedHashMap<String, List<String>> params = new LinkedHashMap<String, List<String>>() {
                {
                    put("page_num", new ArrayList<String>() {
                        {
                            add(String.valueOf(pageNum));
                        }
                    });
                    put("page_size", new ArrayList<String>() {
                        {
                            add(String.valueOf(pageSize));
                        }
                    });
                    put("type", new ArrayList<String>() {
                        {
                            add(String.valueOf(SKILL_QUERY_TYPE));
                        }
                    });
                    put("scope", new ArrayList<String>() {
                        {
                            add(String.valueOf(SKILL_QUERY_SCOPE));
                        }
                    });
                    put("current_user_filter", new ArrayList<String>() {
                        {
                            add(String.valueOf(true));
                        }
                    });

                }
            };
            log.info("hcQuerySkillList method queryUrl = {}", queryUrl);

            Optional<HttpResponse> httpResponse = LoginService.getInstance()
                    .syncGet(project, queryUrl, headers, params);
            if (!httpResponse.isPresent()) {
                return "";
            }
            return httpResponse.get().getBodyAsString();
        } catch (Exception e) {
            log.error("hcQuerySkillList send is error", e);
            return "";
        }
    }

    /**
     * Turns the first page's body into response objects and, using its "total" field, fetches and
     * appends later pages. An empty body gives an empty list; a non-empty body is expected to
     * contain data.list and data.total.
     */
    private List<HcXCenterSearchResponse> getHcSkillSearchResponses(Project project, String sillListResponse,  String token) {
        if (StringUtils.isEmpty(sillListResponse)) {
            return new ArrayList<>();
        }
        JSONObject skillListResult = JSONObject.parseObject(sillListResponse).getJSONObject("data");
        JSONArray data = skillListResult.getJSONArray("list");
        // total is read as text and then parsed, so either a JSON number or a numeric string is
        // accepted.
        int total = Integer.parseInt(String.valueOf(skillListResult.get("total")));

        List<HcXCenterSearchResponse> resultList = new ArrayList<>(data.stream().map((s) -> JSONObject
                .parseObject(s.toString(), HcXCenterSearchResponse.class)).collect(Collectors.toList()));
        // A total above 100 triggers further queries for pages 2 onwards with size 100, whose items
        // are read from "list" and appended to the first result.
        if (total > 100) {
            // Worked example: total 250 fetches page 2 (100 < 250) and page 3 (200 < 250), then
            // stops at page 4 (300 is not below 250). The long cast keeps the product from
            // overflowing int.
            for (int pageNum = 2; (long) (pageNum - 1) * 100 < total; pageNum++) {
                String totalResponse = hcQuerySkillList(project, pageNum, 100);
                JSONObject totalResult = JSONObject.parseObject(totalResponse).getJSONObject("data");
                JSONArray totalData = totalResult.getJSONArray("list");
                resultList.addAll(totalData.stream().map((s) -> JSONObject
                        .parseObject(s.toString(), HcXCenterSearchResponse.class)).collect(Collectors.toList()));
            }
        }
        return resultList;
    }

    /**
     * Downloads only new or changed skills and then rewrites the MD5 record. A skill is left
     * unrecorded, and so retried next run, when its descriptor is empty, its name would put the
     * zip outside the skill directory, or no bytes come back.
     */
    public void hcDownloadSkill(Project project, String sillListResponse, String token) throws IOException {
        List<HcXCenterSearchResponse> collect = getHcSkillSearchResponses(project, sillListResponse, token);
        Path enterpriseSKillPath = SkillApplicationService.getEnterpriseSKillPath();
        String skillVersionFilePath = enterpriseSKillPath.resolve(SKILL_MD5_TXT).toString();
        File skillVersionFile = new File(skillVersionFilePath);
        // On the first run the record file is created empty here before it is read.
        if (!skillVersionFile.exists()) {
            Files.createFile(skillVersionFile.toPath());
        }
        Path skillVersionPath = Path.of(skillVersionFilePath);
        Map<String, String> teamSkillVersionMap = FileUtils.loadTextToMap(skillVersionPath);
        List<HcXCenterSearchResponse> filterSkillList = filterHcSkillByMd5(collect, teamSkillVersionMap);
        List<String> skillVersionList = new ArrayList<>();
        for (HcXCenterSearchResponse skillItem : filterSkillList) {
            String data = hcGetSkillDownloadResponse(project, skillItem.getId());
            if (StringUtils.isEmpty(data)) {
                continue;
            }

            // 对下载地址中的文件转成二进制流，保存到对应skill文件目录
            final String inputFile = enterpriseSKillPath.resolve(skillItem.getName() + ".zip").toString();
            // Normalising both paths rejects names such as "../x" that would escape the skill
            // directory, before anything is written.
            if (!Path.of(inputFile).toAbsolutePath().normalize()
                    .startsWith(enterpriseSKillPath.toAbsolutePath().normalize())) {
                log.warn("skill name ({}) resolves outside the skill directory, skipped", skillItem.getName());
                continue;
            }
            Request.Builder requestBuilder = new Request.Builder();
            // The descriptor carries the HTTP headers for the file request as well as its
            // downloadUrl; every header is copied onto the request.
            JSONObject headers = JSONObject.parseObject(data).getJSONObject("headers");
            for (String key : headers.keySet()) {
                requestBuilder.addHeader(key, String.valueOf(headers.get(key)));
            }
            byte[] content = OkHttpUtil.getBytes(String.valueOf(JSONObject.parseObject(data).get("downloadUrl")), requestBuilder);
            if (content == null) {
                continue;
            }
            try (FileOutputStream fos = new FileOutputStream(inputFile);
                    InputStream inputStream = new ByteArrayInputStream(content)) {
                IOUtils.copy(inputStream, fos);
                // 对下载至目录的zip包进行解压操作，将zip包中的skill文件存放在同名skill文件目录下
                SkillApplicationService.zipUncompress(inputFile, enterpriseSKillPath.toString());
            }
            // A failed delete is only logged and leaves the zip in place; the skill is still
            // recorded below.
            if (new File(inputFile).delete()) {
                log.info("zip file ({}) delete success", inputFile);
            } else {
                log.info("delete zip file ({}) fail", inputFile);
            }
            skillVersionList.add(skillItem.getName() + "=" +  skillItem.getFile_md5());
        }
        // The record is rewritten whenever any skill needed downloading, even if every download
        // was skipped; new entries come first and all old ones follow, so an updated skill is
        // written twice, e.g. foo=222 then foo=111.
        if (CollectionUtils.isNotEmpty(filterSkillList)) {
            List<String> writeSkillVersionList = new ArrayList<>(skillVersionList);
            if (!teamSkillVersionMap.isEmpty()) {
                List<String> oldSkillVersionList = teamSkillVersionMap.entrySet().stream()
                        .map(entry -> {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            return key + "=" + value;
                        })
                        .collect(Collectors.toList());
                writeSkillVersionList.addAll(oldSkillVersionList);
            }
            // The final false is the append flag, so the file is replaced rather than extended.
            org.apache.commons.io.FileUtils.writeLines(skillVersionPath.toFile(), StandardCharsets.UTF_8.name(),
                    writeSkillVersionList, false);
        }
    }


    /**
     * Keeps a skill when its name is missing from the cache or its cached MD5 differs; a null or
     * empty cache returns the input list itself. Example: cache {foo=111} with listed foo=111,
     * foo=222 and bar=333 keeps foo=222 and bar=333.
     */
    private List<HcXCenterSearchResponse> filterHcSkillByMd5(List<HcXCenterSearchResponse> searchResponseList, Map<String, String> skillCache) {
        if (skillCache == null || skillCache.isEmpty()) {
            return searchResponseList;
        }
        List<HcXCenterSearchResponse> result = new ArrayList<>();

        searchResponseList.forEach(searchSkill -> {
            String skillName = searchSkill.getName();
            String currentVersion = searchSkill.getFile_md5();
            boolean isSkillNotInCache = !skillCache.containsKey(skillName);
            boolean isVersionUpdated = skillCache.containsKey(skillName) && !skillCache.get(skillName).equals(currentVersion);
            if (isSkillNotInCache || isVersionUpdated) {
                result.add(searchSkill);
            }
        });

        return result;
    }

    /**
     * Fetches the download descriptor for one skill id and returns its data field as text, or ""
     * when no response arrives, the body is empty, code is not 0, or anything throws;
     * hcDownloadSkill skips the skill in each of these cases.
     */
    private String hcGetSkillDownloadResponse(Project project, String skillId) {
        String downloadFileUrl = TsBotServiceUtil.getSkillDownloadFileUrl() + String.format(SKILL_DOWNLOAD_ID, skillId);
        Map<String, String> headers = TsBotServiceUtil.getHeaders();
        headers.put("Agent-Type", AgentType.PROMPT_CENTER.getType());

        log.info("hcGetSkillObsUrl method downloadFileUrl = {}", downloadFileUrl);

        try {
            Optional<HttpResponse> httpResponse = LoginService.getInstance()
                    .syncGet(project, downloadFileUrl, headers, new LinkedHashMap<>());
            if (!httpResponse.isPresent()) {
                return "";
            }
            String response = httpResponse.get().getBodyAsString();
            if (StringUtils.isEmpty(response)) {
                return "";
            }
            // code is parsed from its text form, so a missing code field throws and ends in the
            // catch as an empty result.
            int code = Integer.parseInt(String.valueOf(JSONObject.parseObject(response).get("code")));
            if (SKILL_CENTER_RESPONSE_SUCCESS_CODE != code) {
                return "";
            }

            String data = String.valueOf(JSONObject.parseObject(response).get("data"));
            if (!StringUtils.isEmpty(data)) {
                return data;
            }
            return "";
        } catch (Exception e) {
            log.error("hcGetSkillObsUrl send is error", e);
            return "";
        }
    }
}
