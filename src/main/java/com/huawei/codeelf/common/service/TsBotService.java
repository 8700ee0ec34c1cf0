package com.huawei.codeelf.common.service;

import com.huawei.codeelf.common.exception.TsBotException;
import com.huawei.codeelf.common.model.FeedBackBody;
import com.huawei.codeelf.common.model.FeedbackUrlBody;
import com.huawei.codeelf.common.model.QuestionBody;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import okhttp3.Request;

import org.jetbrains.annotations.NotNull;

/**
 * TsBot 聊天服务接口
 */
public interface TsBotService {
    /**
     * 获取聊天服务接口实现
     *
     * @return TsBotService 聊天服务
     */
    @NotNull
    static TsBotService getInstance() {
        // Application-level service, shared by all projects.
        return ApplicationManager.getApplication().getService(TsBotService.class);
    }

    /**
     * 回答请求
     *
     * @param project       当前的工程
     * @param questionBody  问题内容
     * @param answerConsumer 回答问题的回调函数
     * @param doneConsumer     回答结束的回调函数
     * @param chatStatistics 统计数据
     */
    void getAnswer(@NotNull Project project, @NotNull QuestionBody questionBody, Consumer<ByteBuffer> answerConsumer,
        Consumer<Throwable> doneConsumer, boolean chatStatistics) throws TsBotException;

    /**
     * 发送评价数据到HcService
     *
     * @param project   项目级别
     * @param feedBackBody 评价内容
     * @return 发送是否成功
     */
    default boolean postFeedBack(@NotNull Project project, FeedBackBody feedBackBody) {
        // By default this reports failure, so implementations without feedback support need no
        // override.
        return false;
    }

    /**
     * 获取上传图片地址
     * @param project 当前的工程
     * @param fileName 文件名
     * @param fileType 文件类型
     * @return 上传地址信息
     */
    default FeedbackUrlBody getUploadImageUrl(@NotNull Project project, String fileName, String fileType) {
        // The default returns null, meaning no upload address, and callers must check it before
        // calling uploadImage.
        return null;
    }

    /**
     * 上传图片
     * @param project 当前的工程
     * @param file 图片文件
     * @param feedbackUrlBody 上传地址信息
     * @return 上传是否成功
     */
    default boolean uploadImage(@NotNull Project project, File file, FeedbackUrlBody feedbackUrlBody){
        // By default this reports failure without reading the file.
        return false;
    }

    default Pair<Integer, String> executeHcWithCode(Request request, long readTimeout) throws IOException {
        // The default returns null instead of a pair, so callers must handle null as well as
        // IOException.
        return null;
    }
}
