/*
 * Gson-mapped prompt template made of named text components plus a construction method whose
 * parameters hold a name sequence and a separator. toTemplateStr looks up each name in the
 * sequence and joins the matching components' content. getJsonStr serializes the whole object back
 * to JSON. toString yields only the scenario id.
 */
package com.huawei.codemate.codecore.preprocessing.prompt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;

public class CodeGenPromptTemplate {

    @Expose
    public String type;

    @Expose
    public String scenario_id;

    @Expose
    public String name;

    @Expose
    public List<TemplateComponent> components;

    /**
     * Read from the JSON key construction_method; the Java name differs.
     */
    @Expose
    @SerializedName("construction_method")
    public ConstructMethod constructionMethod;

    public CodeGenPromptTemplate() {
    }

    public String getType() {
        return type;
    }

    public String getScenarioId() {
        return scenario_id;
    }

    public String getName() {
        return name;
    }

    public List<TemplateComponent> getComponents() {
        return components;
    }

    public ConstructMethod getConstructionMethod() {
        return constructionMethod;
    }

    @Override
    public String toString() {
        return scenario_id;
    }

    /**
     * 将模板序列化为 JSON 字符串
     */
    public String getJsonStr() {
        // The builder does not call excludeFieldsWithoutExposeAnnotation, so every non-transient
        // field is written regardless of @Expose. Disabling HTML escaping keeps characters such as
        // < and > literal instead of unicode escapes.
        Gson gson = new GsonBuilder()
                .disableHtmlEscaping() // 禁用 HTML 转义
                .create();
        return gson.toJson(this);
    }

    /**
     * 获取模板组件的内容字符串，拼接所有组件的内容
     * 使用构造方法中指定的顺序
     *
     * @return 模板组件的组装完整提示词字符串
     */
    public String toTemplateStr() {
        // A missing construction method or missing parameters yields an empty prompt rather than
        // an error.
        if (this.constructionMethod == null) {
            return "";
        }
        ConstructParameters paras = this.constructionMethod.getConstructParameters();
        if (paras == null) {
            return "";
        }
        List<String> seq = paras.getSequence();
        StringJoiner builder = new StringJoiner(Objects.toString(paras.getSeparator(), ""));
        // Components are appended in sequence order and a name listed twice is appended twice; the
        // separator goes between them (none when it is unset).
        for (String compName : seq) {
            // Names with no matching component are skipped silently. For example, sequence [a, b,
            // a] with separator "\n" and only component a = "x" gives "x\nx".
            findComponent(compName)
                    .ifPresent(templateComponent -> builder.add(templateComponent.content));
        }
        return builder.toString();
    }

    /**
     * Linear scan in list order; if two components share a name, the first one always wins.
     */
    private Optional<TemplateComponent> findComponent(String compName) {
        for (TemplateComponent comp : components) {
            if (comp.comp_name.equals(compName)) {
                return Optional.of(comp);
            }
        }
        return Optional.empty();
    }
}
