/*
 * Lays out the order of phases in one run by assigning Stage values one after another; the
 * assignments only mark the position and have no other effect. Private checks pick the branches,
 * and with every check returning false the trace is START, CONFIG, GENERATE, FIX, REPORT, END.
 */
package com.huawei.utcore.java.agent.bean;

/**
 * 流程执行
 */
public class StageFlow {
    void flow() {
        Stage stage;
        // 启动阶段
        stage = Stage.START;
        // 将所有开关在此处读取出来
        stage = Stage.CONFIG;
        // Incremental generation runs only when API-test mode is off; otherwise the full generate
        // path is taken even with incremental enabled.
        if (isEnableIncr() && !isEnableApiTest()) {
            // 开启增量模式，且未开启胶水层测试功能
            stage = Stage.FIX; // 判断是否存在用例
            stage = Stage.INCR_GENERATE; // 基于变更信息生成用例
            stage = Stage.FIX; // 进行用例修复
        } else {
            // 非增量模式
            if (isEnableDesign()) { // 是否启用design
                stage = Stage.DESIGN;
            }
            stage = Stage.GENERATE; // 开始生成用例
            stage = Stage.FIX; // 启动修复
        }
        if (isEnableMutation() && !isEnableApiTest()) { //接口测试模式暂不支持变异测试
            stage = Stage.MUTATION; // 开启变异
            stage = Stage.FIX; // 重新修复
        }
        if (isEnableReview() && !isEnableApiTest()) { //接口测试模式暂不支持review
            stage = Stage.REVIEW;
        }
        // 如果是胶水层模式，不应该生成报告了
        if (!isEnableApiTest()) {
            stage = Stage.REPORT; // 生成相关报告
        }
        stage = Stage.END; // 结束
    }

    private boolean isEnableApiTest() {
        return false;
    }

    private boolean isEnableReview() {
        return false;
    }

    private boolean isEnableMutation() {
        return false;
    }

    private boolean isEnableDesign() {
        return false;
    }

    private boolean isEnableIncr() {
        return false;
    }
}
