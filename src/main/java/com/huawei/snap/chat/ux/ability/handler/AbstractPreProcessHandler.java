/*
 * Chains pre-processing steps over a Pixso component tree given as JSON text. The public
 * process(String) parses the text into a PixsoComponent and checks that every node in the tree has
 * all required fields. The private process then walks the chain, and each handler's preProcess
 * changes the same tree in place, in link order. Finally the tree is serialized back. On blank
 * input, an invalid tree or any caught exception, the caller gets the input string back unchanged.
 * Subclasses also get geometry helpers that measure how a child frame sits inside a parent frame.
 */
package com.huawei.snap.chat.ux.ability.handler;

import com.huawei.snap.chat.exception.ChatException;
import com.huawei.snap.chat.util.JsonUtil;
import com.huawei.snap.chat.ux.pixsomodel.PixsoComponent;
import com.huawei.snap.chat.ux.styles.Frame;
import com.huawei.snap.chat.ux.styles.LayoutDistance;
import com.huawei.snap.chat.ux.util.ConstantsUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 前置处理的抽象类
 *
 */
public abstract class AbstractPreProcessHandler {
    /**
     * 日志类，用于日志打印
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractPreProcessHandler.class);

    /**
     * 下一个前置处理对象的引用
     */
    private AbstractPreProcessHandler nextHandler;

    /**
     * 用于定义构建目标链条的连接
     *
     * @param nextHandler 下一个前置处理对象的引用
     * @return 下一个前置处理对象的引用
     * @throws ChatException 加入的后续处理对象为空时抛出的异常
     */
    public AbstractPreProcessHandler addNextHandler(
        AbstractPreProcessHandler nextHandler) throws ChatException {
        // Only this method rejects null; setNextHandler accepts null and can end the chain.
        if (nextHandler == null) {
            throw new ChatException(null,
                "The next pre-processing handler is null.");
        }
        setNextHandler(nextHandler);
        return nextHandler;
    }

    /**
     * 前置构建入口函数
     *
     * @param pixsoComponent 前置构建处理的实体对象
     */
    private void process(PixsoComponent pixsoComponent) {
        // A null tree stops the chain, so no later handler runs.
        if (pixsoComponent == null) {
            LOGGER.warn("The export json to be process is null.");
            return;
        }

        preProcess(pixsoComponent);

        // 下一个前置处理的构建
        if (nextHandler == null) {
            LOGGER.warn("Chain call pre-processing is complete.");
            return;
        }
        // Each next handler sees the tree as earlier handlers left it; the recursion adds one
        // stack frame per link.
        nextHandler.process(pixsoComponent);
    }

    /**
     * 前置构建入口函数
     *
     * @param pixsoComponentString pixso组件的 json格式
     * @return 前置构建后返回的pixso组件json格式数据
     */
    public String process(String pixsoComponentString) {
        // Blank or null input is returned exactly as given.
        if (StringUtils.isBlank(pixsoComponentString)) {
            LOGGER.warn("The export json to be processed is null.");
            return pixsoComponentString;
        }

        try {
            // Parsing can throw the reflection exceptions caught below.
            PixsoComponent pixsoComponent = JsonUtil.unMarshal(
                pixsoComponentString, PixsoComponent.class);
            if (!isValid(pixsoComponent)) {
                // 解析后得到的k-l语义对象不合法，则直接把最原始的字符串KL语义返回，避免后续抛NULL错误
                LOGGER.error("Invalid JSON content parsing.");
                return pixsoComponentString;
            }
            // Handlers change pixsoComponent in place, so serializing it afterwards carries every
            // handler's edits.
            process(pixsoComponent);
            return JsonUtil.marshal(pixsoComponent);
        } catch (IOException e) {
            // Every caught exception is only logged, without its cause, and control falls through
            // to return the original input. Edits made by the handlers before a failure while
            // serializing are then lost.
            LOGGER.error("An error occurred when reading the file.");
        } catch (NoSuchMethodException e) {
            LOGGER.error("The setting method is incorrect.");
        } catch (InvocationTargetException e) {
            LOGGER.error("Execution target error.");
        } catch (InstantiationException e) {
            LOGGER.error("Failed to convert the object instance.");
        } catch (IllegalAccessException e) {
            LOGGER.error("The object attribute cannot be obtained.");
        }

        // 后续处理异常，直接把最原始的字符串KL语义返回，避免后续抛NULL错误
        return pixsoComponentString;
    }

    /**
     * 前置构建抽象方法，不同的子类实现不同的前置处理需求
     *
     * @param pixsoComponent 前置构建处理的实体对象
     */
    protected abstract void preProcess(PixsoComponent pixsoComponent);

    /**
     * 判断两个组件之间的几何范围是否包含
     *
     * @param parent 外部组件对象
     * @param child 内部组件对象
     * @return 是否包含
     */
    protected boolean contain(PixsoComponent parent, PixsoComponent child) {
        // A null on either side counts as not contained.
        if (parent == null || child == null) {
            return false;
        }

        LayoutDistance originPadding = getOriginPadding(parent, child);
        // The child counts as contained when each of the four margins is at least minus
        // PRECISION_THRESHOLD, so it may overhang by up to the threshold on every side. Example:
        // parent x=0 width=100, child x=10 width=80 gives left 10 and right 10, which passes;
        // child x=30 width=80 gives right -10, which fails unless the threshold is at least 10.
        return Double.compare(originPadding.getLeft(), -ConstantsUtil.PRECISION_THRESHOLD) >= 0 && Double.compare(originPadding.getRight(), -ConstantsUtil.PRECISION_THRESHOLD) >= 0
            && Double.compare(originPadding.getTop(), -ConstantsUtil.PRECISION_THRESHOLD) >= 0 && Double.compare(originPadding.getBottom(), -ConstantsUtil.PRECISION_THRESHOLD) >= 0;
    }

    /**
     * 对比两个组件之间的原始边距
     *
     * @param parent 外部组件对象
     * @param child 内部组件对象
     * @return 两个组件之间四条边的原始距离
     */
    protected LayoutDistance getOriginPadding(PixsoComponent parent, PixsoComponent child) {
        // contain checks for null before calling here, so that path never gets null back.
        if (parent == null || child == null) {
            return null;
        }

        // Both components must have a style with a frame; the frames are read without null checks.
        Frame parentFrame = parent.getStyle().getFrame();
        Frame childFrame = child.getStyle().getFrame();
        double left = childFrame.getX() - parentFrame.getX();
        // right is the gap from the child's right edge to the parent's right edge. Example: parent
        // (x0,y0,w100,h50) and child (x10,y5,w60,h20) give left 10, right 30, top 5, bottom 25.
        double right = parentFrame.getWidth() - childFrame.getWidth() - left;
        double top = childFrame.getY() - parentFrame.getY();
        double bottom = parentFrame.getHeight() - childFrame.getHeight() - top;

        // The constructor takes left, top, bottom, right in that order, which differs from the
        // order the values are computed.
        return new LayoutDistance(left, top, bottom, right);
    }

    /**
     * k-l语义PixsoComponent有效性检查
     *
     * @param pixsoComponent k-l语义PixsoComponent对象
     * @return 是否有效
     */
    private boolean isValid(PixsoComponent pixsoComponent) {
        // A node is valid when it and all seven fields are non-null and every child is valid,
        // checked recursively. The children null check comes before the stream, so the stream
        // never runs on null. An empty children list passes.
        return Objects.nonNull(pixsoComponent) && Stream.of(pixsoComponent.getName(), pixsoComponent.getId(),
            pixsoComponent.getType(), pixsoComponent.getValue(), pixsoComponent.getProperties(), pixsoComponent.getStyle(),
            pixsoComponent.getChildren()).allMatch(Objects::nonNull) && pixsoComponent.getChildren().stream()
            .allMatch(this::isValid);
    }

    /**
     * 设置下一阶段的后续处理对象
     *
     * @param nextHandler 后续处理对象的引用
     */
    public void setNextHandler(AbstractPreProcessHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    /**
     * 获取下一阶段的后续处理对象
     *
     * @return 后续处理对象的引用
     */
    public AbstractPreProcessHandler getNextHandler() {
        return nextHandler;
    }
}
