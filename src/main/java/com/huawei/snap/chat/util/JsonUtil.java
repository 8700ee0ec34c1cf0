/*
 * Wraps a single shared Jackson ObjectMapper for JSON reading and writing. The mapper ignores
 * unknown properties and maps unknown enum values to the enum's declared default. Checked variants
 * declare their exceptions, while the Silently variants rethrow them undeclared through
 * @SneakyThrows.
 */
package com.huawei.snap.chat.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * json工具类
 */
public final class JsonUtil {
    private static final Logger log = LoggerFactory.getLogger(JsonUtil.class);
    /**
     * A single mapper is shared by every caller and exposed by getMapper. Any configuration change
     * made there affects all users of this class.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_USING_DEFAULT_VALUE);
        MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    private JsonUtil() {
    }

    /**
     * 反序列化方法
     *
     * @param jsonStr 反序列化json
     * @param type 返回值类型
     * @param <T> 返回值类型模型
     * @return 返回反序列化后的对象
     */
    public static <T> T unMarshal(final String jsonStr, final Class<T> type)
        throws IOException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        if (jsonStr == null) {
            // A null input yields a fresh instance instead of null. This requires type to have a
            // public no-arg constructor, or NoSuchMethodException is thrown.
            return type.getConstructor().newInstance();
        }
        return MAPPER.readValue(jsonStr, type);
    }

    /**
     * 反序列化方法，受检异常不在签名中声明
     */
    @SneakyThrows
    public static <T> T unMarshalSilently(final String jsonStr, final Class<T> type) {
        if (jsonStr == null) {
            return type.getConstructor().newInstance();
        }
        return MAPPER.readValue(jsonStr, type);
    }

    /**
     * 反序列化方法
     *
     * @param jsonStr json字符串
     * @param type 返回值类型
     * @param <T> 返回值类型
     * @return 反序列化后的对象
     */
    public static <T> T unMarshal(final String jsonStr, final TypeReference<T> type)
        throws IOException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        if (jsonStr == null) {
            // For a null input, the raw class of the generic type is instantiated, so
            // TypeReference<ArrayList<Foo>> yields an empty ArrayList. The raw class still needs a
            // public no-arg constructor.
            return (T) MAPPER.getTypeFactory().constructType(type).getRawClass().getConstructor().newInstance();
        }
        return MAPPER.readValue(jsonStr, type);
    }

    /**
     * 序列化方法
     *
     * @param srcObj 序列化的对象
     * @return 序列化后的json字符串
     * @throws IOException 序列化失败
     */
    public static String marshal(final Object srcObj) throws IOException {
        if (srcObj == null) {
            // Null becomes an empty string rather than the JSON literal null.
            return "";
        }
        return MAPPER.writeValueAsString(srcObj);
    }

    /**
     * 序列化方法
     *
     * @param srcObj 序列化的对象
     * @return 序列化后的json字符串
     */
    @SneakyThrows
    public static String marshalSilently(final Object srcObj) {
        if (srcObj == null) {
            return "";
        }
        return MAPPER.writeValueAsString(srcObj);
    }

    /**
     * mapper
     *
     * @return 共享的ObjectMapper
     */
    public static ObjectMapper getMapper() {
        return MAPPER;
    }
}
