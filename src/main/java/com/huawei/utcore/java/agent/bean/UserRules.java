/*
 * Carries the user's free-text rules for plan generation, code generation and code fixing, and
 * copies them into a task parameter map.
 */
package com.huawei.utcore.java.agent.bean;

import lombok.Data;
import lombok.ToString;

import java.util.Map;

@ToString
@Data
public class UserRules {
    private String userGenPlanRules;

    private String userGenCodeRules;

    private String userFixCodeRules;

    /**
     * Defaults every rule to an empty string rather than null.
     */
    public UserRules() {
        this("", "", "");
    }
    public UserRules(String userGenPlanRules, String userGenCodeRules, String userFixCodeRules) {
        this.userGenPlanRules = userGenPlanRules;
        this.userGenCodeRules = userGenCodeRules;
        this.userFixCodeRules = userFixCodeRules;
    }


    /**
     * Overwrites any values already under the three snake_case keys, so the map must be non-null
     * and mutable.
     */
    public void saveUserRulesToMap(Map<String, Object> taskParameters) {
        taskParameters.put("user_gen_plan_rules", this.userGenPlanRules);
        taskParameters.put("user_gen_code_rules", this.userGenCodeRules);
        taskParameters.put("user_fix_code_rules", this.userFixCodeRules);
    }
}
