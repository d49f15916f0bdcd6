/*
 * Part of the stand-in for the app's backend HTTP server (see StubServer): its JSON readers and
 * writers. The writer writes the app's entities as the app's own writer does (public fields, no
 * nulls, dates in epoch seconds, GUIDs in hexadecimal, media info as "w=..;h=..;s=..") and in the
 * forms the app's readers expect where they differ from a plain write: group rights and sending
 * options as packed integers, and a section's item list as {"Type": n, "Items": [...]}.
 */
package stubserver;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.MediaInfo;
import com.talnebex.manmamanam.content.common.entity.SendingOptions;
import com.talnebex.manmamanam.content.common.tools.EntityUtils;
import com.talnebex.manmamanam.content.common.widget.ItemList;

import java.io.IOException;
import java.util.Date;

/**
 * Reading and writing use separate mappers: READER keeps Jackson's default detection, adds only
 * the date deserializer and skips JSON properties with no matching field.
 */
final class Json {
    private Json() {
    }

    static final ObjectMapper READER = reader();
    static final ObjectMapper WRITER = writer();

    private static ObjectMapper reader() {
        SimpleModule module = new SimpleModule();
        module.addDeserializer(Date.class, new EntityUtils.CustomJsonDateDeserializer());
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    private static ObjectMapper writer() {
        SimpleModule module = new SimpleModule();
        module.addSerializer(Date.class, new EntityUtils.CustomJsonDateSerializer());
        module.addSerializer(byte[].class, new JsonSerializer<byte[]>() {
            @Override
            public void serialize(byte[] value, JsonGenerator generator, SerializerProvider provider) throws IOException {
                generator.writeString(Util.toHex(value));
            }
        });
        module.addSerializer(MediaInfo.class, new JsonSerializer<MediaInfo>() {
            @Override
            public void serialize(MediaInfo value, JsonGenerator generator, SerializerProvider provider) throws IOException {
                generator.writeString("w=" + value.width + ";h=" + value.height + ";s=" + value.size);
            }
        });
        module.addSerializer(AllowActions.class, new JsonSerializer<AllowActions>() {
            @Override
            public void serialize(AllowActions value, JsonGenerator generator, SerializerProvider provider) throws IOException {
                generator.writeNumber(flags(value));
            }
        });
        module.addSerializer(SendingOptions.class, new JsonSerializer<SendingOptions>() {
            @Override
            public void serialize(SendingOptions value, JsonGenerator generator, SerializerProvider provider) throws IOException {
                generator.writeNumber(flags(value));
            }
        });
        module.addSerializer(ItemList.class, new JsonSerializer<ItemList>() {
            @Override
            public void serialize(ItemList value, JsonGenerator generator, SerializerProvider provider) throws IOException {
                generator.writeStartObject();
                generator.writeNumberField("Type", value.Type);
                generator.writeArrayFieldStart("Items");
                // Each element goes through the provider, so dates and media info inside the list
                // get the same custom forms.
                for (Object item : value)
                    provider.defaultSerializeValue(item, generator);
                generator.writeEndArray();
                generator.writeEndObject();
            }
        });
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY);
        return mapper;
    }

    /** The entity as a JSON tree, written as the server sends it. */
    static ObjectNode tree(Object value) {
        return WRITER.valueToTree(value);
    }

    static ObjectNode object() {
        return WRITER.createObjectNode();
    }

    /**
     * Each right takes one bit in declared order: copy and reply alone give 1 | 2 = 3.
     */
    static int flags(AllowActions a) {
        return (a.copy ? 1 : 0) | (a.reply ? 2 : 0) | (a.deleteSelfMessages ? 4 : 0) | (a.downloadToGallery ? 8 : 0)
                | (a.deleteOthersMessage ? 16 : 0) | (a.kickUsers ? 32 : 0) | (a.viewGroupUsers ? 64 : 0) | (a.stopConsultation ? 128 : 0);
    }

    static int flags(SendingOptions s) {
        return (s.text ? 1 : 0) | (s.image ? 2 : 0) | (s.voice ? 4 : 0) | (s.video ? 8 : 0)
                | (s.audio ? 16 : 0) | (s.file ? 32 : 0) | (s.contact ? 64 : 0) | (s.location ? 128 : 0);
    }
}
