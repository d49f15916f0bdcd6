package com.talnebex.manmamanam.content.common;

import android.net.Uri;

import com.belvotix.core.android.widget.Utils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.talnebex.manmamanam.content.common.entity.MediaInfo;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * General helpers: JSON reading, digit conversion and byte conversion.
 */
public class Util {

    private static final char[] PERSIAN_DIGITS = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};
    private static final char[] ARABIC_DIGITS = {'٠', '١', '٢', '٣', '٤', '٥', '٦', '٧', '٨', '٩'};

    private static ObjectMapper mapper;
    private static ObjectMapper writer;

    private static synchronized ObjectMapper getMapper() {
        if (mapper == null) {
            SimpleModule module = new SimpleModule();
            module.addDeserializer(Date.class, new EntityUtils.CustomJsonDateDeserializer());
            ObjectMapper m = new ObjectMapper();
            m.registerModule(module);
            m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper = m;
        }
        return mapper;
    }

    /**
     * Reads json as an instance of c. Unknown keys are skipped and dates are epoch seconds. Returns
     * null for null input or when parsing fails.
     */
    public static <T> T deserializeJson(String json, Class<T> c) {
        if (json == null)
            return null;
        try {
            return getMapper().readValue(json, c);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes value as JSON from its non-null public fields alone (getters are not read), in the
     * forms the app reads: dates as epoch seconds, byte arrays (GUIDs) as hexadecimal text and
     * MediaInfo as "w=..;h=..;s=..".
     */
    public static String serializeJson(Object value) {
        try {
            return getWriter().writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Unable to write " + value + " as JSON", e);
        }
    }

    private static synchronized ObjectMapper getWriter() {
        if (writer == null) {
            SimpleModule module = new SimpleModule();
            module.addSerializer(Date.class, new EntityUtils.CustomJsonDateSerializer());
            module.addSerializer(byte[].class, new JsonSerializer<byte[]>() {
                @Override
                public void serialize(byte[] value, JsonGenerator generator, SerializerProvider provider) throws IOException {
                    generator.writeString(toHex(value));
                }
            });
            module.addSerializer(MediaInfo.class, new JsonSerializer<MediaInfo>() {
                @Override
                public void serialize(MediaInfo value, JsonGenerator generator, SerializerProvider provider) throws IOException {
                    generator.writeString("w=" + value.width + ";h=" + value.height + ";s=" + value.size);
                }
            });
            ObjectMapper m = new ObjectMapper();
            m.registerModule(module);
            m.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            m.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
            m.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY);
            writer = m;
        }
        return writer;
    }

    /**
     * Replaces Latin (and Arabic-Indic) digits with Persian ones; null stays null. The same as
     * Utils.persianNumbers, under the name that callers of this class use.
     */
    public static String persianNumbers(String str) {
        return Utils.persianNumbers(str);
    }

    /**
     * Replaces Persian and Arabic-Indic digits with Latin ones; null stays null.
     */
    public static String englishNumbers(String str) {
        if (str == null)
            return null;
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= PERSIAN_DIGITS[0] && c <= PERSIAN_DIGITS[9])
                sb.append((char) ('0' + (c - PERSIAN_DIGITS[0])));
            else if (c >= ARABIC_DIGITS[0] && c <= ARABIC_DIGITS[9])
                sb.append((char) ('0' + (c - ARABIC_DIGITS[0])));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * The bytes in lower-case hexadecimal, two digits each; null stays null. The inverse of
     * convertToByteArray.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null)
            return null;
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * Reads a GUID written in hexadecimal, with or without dashes or braces, as its bytes; for
     * example "0a0b-ff" gives {10, 11, -1}. Null or text that is not hexadecimal gives null.
     */
    public static byte[] convertToByteArray(String guid) {
        if (guid == null)
            return null;
        String hex = guid.replace("-", "").replace("{", "").replace("}", "").trim();
        if (hex.isEmpty() || hex.length() % 2 != 0)
            return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                return null;
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Copies in to out, then closes both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Every byte of in, which is closed afterwards.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * Turns a USSD code such as "*780*1#" into a tel: Uri that a dialer accepts ('#' encoded).
     */
    public static Uri ussdToCallableUri(String ussd) {
        StringBuilder uriString = new StringBuilder("tel:");
        for (char c : ussd.toCharArray()) {
            if (c == '#')
                uriString.append(Uri.encode("#"));
            else
                uriString.append(c);
        }
        return Uri.parse(uriString.toString());
    }
}
