package com.huawei.snap.chat.ux.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Json的工具类
 *
 */
public final class JsonUtil {

    private static final Logger log = LoggerFactory.getLogger(JsonUtil.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // Unknown enum values map to the enum's declared default, and unknown JSON properties are
        // ignored rather than failing.
        MAPPER.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);
        MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    private JsonUtil() {}

    /**
     * 转对象
     *
     * @param jsonStr json字符串
     * @param type type
     * @param <T> 要解析的类型
     * @return 对象
     * @throws IOException IOException
     */
    public static <T> T unMarshal(String jsonStr, Class<T> type)
            throws IOException, NoSuchMethodException, InvocationTargetException, InstantiationException,
            IllegalAccessException {
        // Only null gets a fresh instance from the public no-arg constructor; an empty string
        // still goes to Jackson. Types without that constructor throw NoSuchMethodException.
        if (jsonStr == null) {
            return type.getConstructor().newInstance();
        }
        return MAPPER.readValue(jsonStr, type);
    }

    /**
     * 完全转对象
     *
     * @param jsonStr json字符串
     * @param type type
     * @param <T> 要解析的类型
     * @return 对象
     */
    @SneakyThrows
    public static <T> T unMarshalSilently(String jsonStr, Class<T> type) {
        if (jsonStr == null) {
            return type.getConstructor().newInstance();
        }
        return MAPPER.readValue(jsonStr, type);
    }

    /**
     * 带有泛型的转对象
     *
     * @param jsonStr json字符串
     * @param type type
     * @param <T> 要解析的类型
     * @return 对象
     * @throws IOException IOException
     */
    public static <T> T unMarshal(String jsonStr, TypeReference<T> type)
            throws IOException, NoSuchMethodException, InvocationTargetException, InstantiationException,
            IllegalAccessException {
        if (jsonStr == null) {
            return (T) MAPPER.getTypeFactory().constructType(type).getRawClass().getConstructor().newInstance();
        }
        return MAPPER.readValue(jsonStr, type);
    }

    /**
     * 转json字符串
     *
     * @param srcObj 源对象
     * @return json字符串
     * @throws IOException IOException
     */
    public static String marshal(Object srcObj) throws IOException {
        // Null serializes to an empty string, not to the JSON literal null.
        if (srcObj == null) {
            return "";
        }
        return MAPPER.writeValueAsString(srcObj);
    }

    /**
     * 完全转json字符
     *
     * @param srcObj 源对象
     * @return json字符串
     */
    @SneakyThrows
    public static String marshalSilently(Object srcObj) {
        if (srcObj == null) {
            return "";
        }
        return MAPPER.writeValueAsString(srcObj);
    }

    /**
     * This is the shared configured instance, so any configuration change here affects every
     * caller of this class.
     */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }
}
