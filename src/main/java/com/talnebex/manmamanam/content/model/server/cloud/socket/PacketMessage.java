package com.talnebex.manmamanam.content.model.server.cloud.socket;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talnebex.manmamanam.content.model.server.cloud.socket.packet.RequestMessage;

import java.io.IOException;

/**
 * One packet of the chat server protocol, written as one line of JSON: {"type": ..., "body": {...}}.
 * The type is the simple name of the body's class in RequestMessage (client to server) or
 * ResponseMessage (server to client). The nested classes are the shapes shared by both
 * directions.
 */
public class PacketMessage {
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public String type;
    public JsonNode body;

    public PacketMessage() {
    }

    public PacketMessage(Object body) {
        this.type = body.getClass().getSimpleName();
        this.body = mapper.valueToTree(body);
    }

    public <T> T getBody(Class<T> bodyClass) throws IOException {
        return mapper.treeToValue(body, bodyClass);
    }

    public String toJson() throws IOException {
        return mapper.writeValueAsString(this);
    }

    public static PacketMessage fromJson(String line) throws IOException {
        return mapper.readValue(line, PacketMessage.class);
    }

    /**
     * A user as the chat server names it; picId is the MediaId of the profile picture, -1 for none.
     * Id 0 stands for the server itself.
     */
    public static class Member {
        public long id;
        public String nickname;
        public String firstName;
        public String lastName;
        public long picId = -1;
    }

    /**
     * The media of a message. guid is the media's key as hexadecimal text; width and height are in
     * pixels, duration in seconds.
     */
    public static class Attachment {
        public long id;
        public String guid;
        public int type;
        public int width;
        public int height;
        public int duration;
    }

    public static class Role {
        public String name;
        public int color;
    }

    public static class Rating {
        public Member rater;
        public int rate;
    }

    /**
     * A message. sender, random and sentTime identify it; a packet that only names a message may
     * carry just these. Times are milliseconds since the epoch. The server sets userType, role and
     * status on what it sends; status is SENT, or SEEN once the receiver has seen it.
     */
    public static class Message {
        public RequestMessage.Peer peer;
        public Member sender;
        public int random;
        public long sentTime;
        public long dateTime;
        public String text;
        public Attachment media;
        public Message origin;
        public String originType;
        public String userType;
        public Role role;
        public String status;
        public Rating rate;
    }
}
