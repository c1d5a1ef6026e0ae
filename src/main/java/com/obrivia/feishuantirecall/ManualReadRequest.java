package com.obrivia.feishuantirecall;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds a read request for one message by reflection, matching fields by type and count because
 * their names cannot be relied on.
 */
final class ManualReadRequest {
    private ManualReadRequest() {}

    /**
     * Copies the channel from keepAliveRequest and fills the other builder fields with fixed
     * values. Throws if messageId is not a positive decimal or if either class does not have the
     * expected field shape.
     */
    static Object create(Object keepAliveRequest, String messageId) throws Exception {
        if (!positiveId(messageId)) throw new IllegalArgumentException("无效消息 ID");
        Class<?> requestClass = keepAliveRequest.getClass();
        Field channel = null, ids = null, folds = null;
        Field[] integers = new Field[2];
        int channelCount = 0, integerCount = 0, stringCount = 0, boolCount = 0;
        for (Field field : requestClass.getDeclaredFields()) {
            field.setAccessible(true);
            String typeName = field.getType().getName();
            if (typeName.endsWith(".Channel")) {
                channel = field;
                channelCount++;
            } else if (List.class.isAssignableFrom(field.getType())) {
                String generic = String.valueOf(field.getGenericType());
                if (generic.contains("String")) {
                    if (ids != null) throw new NoSuchFieldException("ambiguous message IDs");
                    ids = field;
                } else if (generic.contains("Long")) {
                    if (folds != null) throw new NoSuchFieldException("ambiguous fold IDs");
                    folds = field;
                }
            } else if (field.getType() == int.class) {
                // Ints past the second are still counted, so the shape check below rejects them.
                if (integerCount < integers.length) integers[integerCount] = field;
                integerCount++;
            } else if (field.getType() == String.class) {
                stringCount++;
            } else if (field.getType() == boolean.class) {
                boolCount++;
            }
        }
        // Every builder field below is picked by type alone, so any extra or missing field of
        // these types would make those picks ambiguous or wrong.
        if (channelCount != 1 || ids == null || folds == null || integerCount != 2
                || stringCount != 1 || boolCount != 1) {
            throw new NoSuchFieldException("已读请求字段形状不匹配");
        }
        Class<?> builderClass = findBuilder(requestClass);
        Object builder = builderClass.getDeclaredConstructor().newInstance();
        field(builderClass, channel.getType()).set(builder, channel.get(keepAliveRequest));
        listField(builderClass, ids).set(builder, new ArrayList<>(Collections.singletonList(messageId)));
        listField(builderClass, folds).set(builder, new ArrayList<>());
        // Which int gets -1 and which gets 0 depends on the order getDeclaredFields returns, which
        // the JVM does not guarantee.
        sameTypeField(builderClass, int.class, 0).setInt(builder, -1);
        sameTypeField(builderClass, int.class, 1).setInt(builder, 0);
        field(builderClass, String.class).set(builder, "");
        field(builderClass, boolean.class).setBoolean(builder, false);
        Method build = uniqueBuildMethod(builderClass, requestClass);
        return build.invoke(builder);
    }

    // The builder is the nested class with a no-arg constructor and a no-arg method returning the request type.
    private static Class<?> findBuilder(Class<?> requestClass) throws NoSuchMethodException {
        Class<?> found = null;
        for (Class<?> nested : requestClass.getDeclaredClasses()) {
            try { nested.getDeclaredConstructor(); } catch (NoSuchMethodException ignored) { continue; }
            for (Method method : nested.getDeclaredMethods()) {
                if (method.getParameterTypes().length == 0 && method.getReturnType() == requestClass) {
                    // A builder with several matching methods still counts once.
                    if (found != null && found != nested) throw new NoSuchMethodException("ambiguous request builder");
                    found = nested;
                }
            }
        }
        if (found == null) throw new NoSuchMethodException("request builder by shape");
        return found;
    }

    private static Method uniqueBuildMethod(Class<?> builderClass, Class<?> requestClass) throws NoSuchMethodException {
        Method found = null;
        for (Method method : builderClass.getDeclaredMethods()) {
            if (method.getParameterTypes().length == 0 && method.getReturnType() == requestClass) {
                if (found != null) throw new NoSuchMethodException("ambiguous request build method");
                found = method;
            }
        }
        if (found == null) throw new NoSuchMethodException("request build method");
        found.setAccessible(true);
        return found;
    }

    private static Field listField(Class<?> builderClass, Field source) throws NoSuchFieldException {
        String generic = String.valueOf(source.getGenericType());
        int start = generic.lastIndexOf('<');
        int end = generic.lastIndexOf('>');
        // For example "java.util.List<java.lang.Long>" gives "java.lang.Long". Without type
        // arguments every List field matches.
        String itemType = start >= 0 && end > start ? generic.substring(start + 1, end) : "";
        Field found = null;
        for (Field field : builderClass.getDeclaredFields()) {
            if (List.class.isAssignableFrom(field.getType()) && String.valueOf(field.getGenericType()).contains(itemType)) {
                if (found != null) throw new NoSuchFieldException("ambiguous builder list field");
                found = field;
            }
        }
        if (found == null) throw new NoSuchFieldException("builder list field by generic type");
        found.setAccessible(true);
        return found;
    }

    private static Field sameTypeField(Class<?> builderClass, Class<?> type, int ordinal) throws NoSuchFieldException {
        int seen = 0;
        for (Field field : builderClass.getDeclaredFields()) {
            if (field.getType() != type) continue;
            if (seen++ == ordinal) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new NoSuchFieldException("builder field ordinal " + ordinal + " type=" + type.getName());
    }

    private static Field field(Class<?> builderClass, Class<?> type) throws NoSuchFieldException {
        Field found = null;
        for (Field field : builderClass.getDeclaredFields()) {
            if (field.getType() != type) continue;
            if (found != null) throw new NoSuchFieldException("ambiguous builder field type=" + type.getName());
            found = field;
        }
        if (found == null) throw new NoSuchFieldException("builder field type=" + type.getName());
        found.setAccessible(true);
        return found;
    }

    private static boolean positiveId(String value) {
        // A leading zero rejects both "0" and padded forms like "007".
        if (value == null || value.isEmpty() || value.charAt(0) == '0') return false;
        long number = 0;
        for (int i = 0; i < value.length(); i++) {
            int digit = value.charAt(i) - '0';
            // This keeps number * 10 + digit at or below Long.MAX_VALUE. For example
            // "9223372036854775808" fails on its last digit, because number 922337203685477580 is
            // greater than (MAX - 8) / 10.
            if (digit < 0 || digit > 9 || number > (Long.MAX_VALUE - digit) / 10) return false;
            number = number * 10 + digit;
        }
        return number > 0;
    }
}
