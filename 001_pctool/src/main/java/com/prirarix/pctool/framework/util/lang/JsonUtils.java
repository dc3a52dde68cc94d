package com.prirarix.pctool.framework.util.lang;

import cn.hutool.core.date.DateUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * JSON 工具类（Gson）。日期按 "yyyy-MM-dd HH:mm:ss" 输出；读入时日期可为毫秒数或常见的日期文本。
 */
public final class JsonUtils {

    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static final Gson GSON = new GsonBuilder()
            .disableHtmlEscaping()
            // 页面拿到代码交给它的对象的全部字段（含 transient 字段），只略去静态字段
            .excludeFieldsWithModifiers(Modifier.STATIC)
            .registerTypeAdapter(Date.class, new DateAdapter<Date>(
                    date -> new SimpleDateFormat(DATE_TIME_PATTERN).format(date),
                    text -> DateUtil.parse(text).toJdkDate(),
                    Date::new).nullSafe())
            .registerTypeAdapter(LocalDateTime.class, new DateAdapter<LocalDateTime>(
                    DateTimeFormatter.ofPattern(DATE_TIME_PATTERN)::format,
                    JsonUtils::parseLocalDateTime,
                    millis -> DateUtil.date(millis).toLocalDateTime()).nullSafe())
            .registerTypeAdapter(LocalDate.class, new DateAdapter<LocalDate>(
                    DateTimeFormatter.ISO_LOCAL_DATE::format,
                    text -> DateUtil.parse(text).toLocalDateTime().toLocalDate(),
                    millis -> DateUtil.date(millis).toLocalDateTime().toLocalDate()).nullSafe())
            .registerTypeAdapter(LocalTime.class, new DateAdapter<LocalTime>(
                    DateTimeFormatter.ISO_LOCAL_TIME::format,
                    LocalTime::parse,
                    millis -> DateUtil.date(millis).toLocalDateTime().toLocalTime()).nullSafe())
            .registerTypeAdapterFactory(new DeferredFailureFactory())
            .create();

    private JsonUtils() {
    }

    /**
     * 对象转 JSON
     */
    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    /**
     * 对象转 JSON 并写入 writer
     */
    public static void toJson(Object obj, Appendable writer) {
        GSON.toJson(obj, writer);
    }

    /**
     * JSON 转对象
     */
    public static <T> T toBean(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    /**
     * JSON 数组转 List
     */
    public static <T> List<T> toList(String json, Class<T> clazz) {
        return GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
    }

    /**
     * JSON 对象转 Map
     */
    public static <K, V> Map<K, V> toMap(String json, Class<K> keyClass, Class<V> valueClass) {
        return GSON.fromJson(json, TypeToken.getParameterized(Map.class, keyClass, valueClass).getType());
    }

    /**
     * JSON 转泛型对象，例如 rawType 为 List、typeArguments 为 [Foo] 时得到 List&lt;Foo&gt;
     */
    public static Object toRaw(String json, Type rawType, Type... typeArguments) {
        return GSON.fromJson(json, TypeToken.getParameterized(rawType, typeArguments).getType());
    }

    /**
     * 本类写出的文本（含 LocalDateTime.MAX 的 "+999999999-..."）按写出格式读回，其余交给 DateUtil
     */
    private static LocalDateTime parseLocalDateTime(String text) {
        try {
            return LocalDateTime.parse(text, DateTimeFormatter.ofPattern(DATE_TIME_PATTERN));
        } catch (DateTimeParseException e) {
            return DateUtil.parse(text).toLocalDateTime();
        }
    }

    /**
     * 某类型（如字段里的 JDK 内部类）在本 JVM 上不能按字段读写时，错误推迟到真正读写该类型的值时才抛出；
     * 值为 null 的字段照常略去，如 Java 8 上的 Gson 所做
     */
    private static class DeferredFailureFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            try {
                return gson.getDelegateAdapter(this, type);
            } catch (JsonIOException | IllegalArgumentException e) {
                return new TypeAdapter<T>() {
                    @Override
                    public void write(JsonWriter out, T value) {
                        throw e;
                    }

                    @Override
                    public T read(JsonReader in) {
                        throw e;
                    }
                }.nullSafe();
            }
        }
    }

    /**
     * 日期类型的读写：写为文本，读入毫秒数或日期文本
     */
    private static class DateAdapter<T> extends TypeAdapter<T> {

        private final Function<T, String> formatter;
        private final Function<String, T> parser;
        private final Function<Long, T> fromMillis;

        DateAdapter(Function<T, String> formatter, Function<String, T> parser, Function<Long, T> fromMillis) {
            this.formatter = formatter;
            this.parser = parser;
            this.fromMillis = fromMillis;
        }

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            out.value(formatter.apply(value));
        }

        @Override
        public T read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NUMBER) {
                return fromMillis.apply(in.nextLong());
            }
            String text = in.nextString();
            if (text.isEmpty()) {
                return null;
            }
            if (text.chars().allMatch(Character::isDigit)) {
                return fromMillis.apply(Long.parseLong(text));
            }
            return parser.apply(text);
        }
    }
}
