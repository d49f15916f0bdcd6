/*
 * Holds Jackson serializers and deserializers that map compact wire forms onto entity objects:
 * epoch seconds to Date, a bit mask to CommentConfig, a "w=..;h=..;s=.." string to MediaInfo, and
 * number text to AllowActions and SendingOptions. The ClickAction and ItemList deserializers pick
 * their target class from the data. Each one buffers the incoming object as a tree and reads its
 * Type through deserializeJsonMap. It then parses the same JSON text again into a class chosen by
 * that Type. Entity classes attach these through @JsonDeserialize, as ListItem and ListSection do.
 */
package com.talnebex.manmamanam.content.common.tools;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.talnebex.manmamanam.content.common.Util;
import com.talnebex.manmamanam.content.common.entity.AllowActions;
import com.talnebex.manmamanam.content.common.entity.CommentConfig;
import com.talnebex.manmamanam.content.common.entity.MediaInfo;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.SendingOptions;
import com.talnebex.manmamanam.content.common.entity.StandardEntity;
import com.talnebex.manmamanam.content.common.widget.BannerListItem;
import com.talnebex.manmamanam.content.common.widget.ClickAction;
import com.talnebex.manmamanam.content.common.widget.GridListItem;
import com.talnebex.manmamanam.content.common.widget.ItemList;
import com.talnebex.manmamanam.content.common.widget.LargeImageListItem;
import com.talnebex.manmamanam.content.common.widget.ListItem;
import com.talnebex.manmamanam.content.common.widget.RowTopicListItem;
import com.talnebex.manmamanam.content.common.widget.SimpleLinkListItem;
import com.talnebex.manmamanam.content.common.widget.SmallDetailedListItem;
import com.talnebex.manmamanam.content.common.widget.SmallTopicListItem;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Includes utilities related to ManaContentApi entities such as (de)serialization routines.
 */
public abstract class EntityUtils
{

    /**
     * Reads a timestamp in whole seconds since the epoch, given as a JSON number or a numeric
     * string, since getText returns the token text in both cases.
     */
    public static class CustomJsonDateDeserializer extends JsonDeserializer<Date>
    {
        @Override
        public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException
        {
            String str = jsonParser.getText();

            // Non-numeric text throws NumberFormatException from Long.valueOf; seconds are scaled
            // to milliseconds, e.g. "1500000000" becomes 1500000000000 ms.
            long dateSecond = Long.valueOf(str);
            return new Date(dateSecond*1000);
        }
    }

    /**
     * Inverse of the date deserializer above: writes epoch seconds as a JSON number.
     */
    public static class CustomJsonDateSerializer extends JsonSerializer<Date>
    {
        @Override
        public void serialize(Date date, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // Integer division drops the sub-second part, e.g. 1500000000999 ms is written as
            // 1500000000, so a round trip loses milliseconds.
            jsonGenerator.writeNumber(cal.getTimeInMillis()/1000);
        }
    }

    /**
     * Decodes a comment permission bit mask into CommentConfig flags; getIntValue expects a
     * numeric token rather than text.
     */
    public static class CustomJsonCommentConfigDeserializer extends JsonDeserializer<CommentConfig>
    {
        @Override
        public CommentConfig deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException
        {
            int value = jsonParser.getIntValue();

            CommentConfig config = new CommentConfig();
            // Bits are 1 deletable, 2 editable, 4 reply enabled, 8 reportable; e.g. 5 (binary
            // 0101) sets isDeletable and isReplyEnable and leaves the other two false, and bits
            // above 8 are ignored.
            config.isDeletable = (value & 1) != 0;
            config.isEditable = (value & 2) != 0;
            config.isReplyEnable = (value & 4) != 0;
            config.isReportable = (value & 8) != 0;

            // Called after all four flags are assigned; the matching serializer writes this id
            // field, not the flags.
            config.generateId();

            return config;
        }
    }

    /**
     * Writes the CommentConfig as the single number held in its id field.
     */
    public static class CustomJsonCommentConfigSerializer extends JsonSerializer<CommentConfig>
    {
        @Override
        public void serialize(CommentConfig commentConfig, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException
        {
            jsonGenerator.writeNumber(commentConfig.id);
        }
    }

    /**
     * Stores the raw token text after passing it through Util.persianNumbers; the serializer below
     * applies Util.englishNumbers on the way out.
     */
    public static class CustomJsonNumericalStringDeserializer extends JsonDeserializer<String>
    {
        @Override
        public String deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException
        {
            return Util.persianNumbers(jsonParser.getText());
        }
    }

    public static class CustomJsonNumericalStringSerializer extends JsonSerializer<String>
    {
        @Override
        public void serialize(String value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException
        {
            jsonGenerator.writeString(Util.englishNumbers(value));
        }
    }

    /**
     * Parses semicolon-separated key=value pairs into MediaInfo; keys w, h and s in any case set
     * width, height and size, and other keys are ignored.
     */
    public static class CustomJsonMediaInfoDeserializer extends JsonDeserializer<MediaInfo>
    {
        @Override
        public MediaInfo deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException
        {
            String str = jsonParser.getText();
            MediaInfo mediaInfo = new MediaInfo();
            // Null or empty text yields a MediaInfo with its fields left at their defaults.
            if (str != null && !str.isEmpty())
            {
                try
                {
                    String[] values = str.split(";");
                    for (String value : values)
                    {
                        String[] keyValue = value.split("=");
                        // Pieces without exactly one '=' are skipped; "w=" splits to just ["w"]
                        // because trailing empty strings are dropped, so it is skipped too.
                        if (keyValue.length == 2)
                        {
                            if (keyValue[0].equalsIgnoreCase("w"))
                                mediaInfo.width = Integer.valueOf(keyValue[1]);
                            else if (keyValue[0].equalsIgnoreCase("h"))
                                mediaInfo.height = Integer.valueOf(keyValue[1]);
                            else if (keyValue[0].equalsIgnoreCase("s"))
                                mediaInfo.size = Integer.valueOf(keyValue[1]);
                        }


                    }
                }
                catch (Exception e)
                {
                    // A non-integer value such as "w=abc" ends the loop here: pairs already read
                    // keep their values, later pairs are lost, and the partly filled object is
                    // still returned.
                    e.printStackTrace();
                }
            }
            return mediaInfo;
        }
    }

    /**
     * Builds a ClickAction whose Context type depends on its Type code.
     */
    public static class CustomJsonClickActionDeserializer extends JsonDeserializer<ClickAction>
    {
        @Override
        public ClickAction deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException
        {
            // Buffering the object as a tree lets the same JSON text be parsed twice, first
            // generically for Type and Data, then into a typed wrapper.
            String jsonStr = jsonParser.readValueAsTree().toString();
            Map<String, Object> values = deserializeJsonMap(jsonStr);
            // Works whether Type arrives as a number or a numeric string, e.g. {"Type":5} gives
            // Integer 5, then "5", then 5; a missing Type becomes the text "null" and throws
            // NumberFormatException.
            int type = Integer.valueOf(String.valueOf(values.get("Type")));
            String data = String.valueOf(values.get("Data"));

            StandardEntity context = null;
            ClickActionWrapper_Group group = null;
            switch (type)
            {
                // Group and private-class actions share one path that binds Context as a
                // PublicGroup; every other type leaves Context null.
                case ClickAction.TYPE_GROUP:
                case ClickAction.TYPE_OPEN_PRIVATE_CLASS:
                    group = Util.deserializeJson(jsonStr, ClickActionWrapper_Group.class);
                    context = group.Context;
            }

            ClickAction clickAction = new ClickAction();
            clickAction.Data = data;
            clickAction.Type = type;
            clickAction.Context = context;
            return clickAction;
        }

        /**
         * Declares just Context, so the second parse binds that object as a PublicGroup rather
         * than a plain StandardEntity.
         */
        public static class ClickActionWrapper_Group
        {
            public PublicGroup Context;
        }
    }

    /**
     * The Type value picks which ListSection subclass binds the Items array, so each element is
     * built as the matching ListItem subclass.
     */
    public static class CustomJsonItemListDeserializer extends JsonDeserializer<ItemList>
    {
        @Override
        public ItemList deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException
        {
            ListSection listSection = null;
            // Same two-pass approach as the ClickAction deserializer: Type is read from a generic
            // map before the typed parse.
            String jsonStr = jsonParser.readValueAsTree().toString();
            Map<String, Object> values = deserializeJsonMap(jsonStr);
            int type = Integer.valueOf(String.valueOf(values.get("Type")));
            switch (type)
            {
                case ItemList.TYPE_BANNER:
                    listSection = Util.deserializeJson(jsonStr, BannerListSection.class);
                    break;
                case ItemList.TYPE_LARGE_IMAGE:
                    listSection = Util.deserializeJson(jsonStr, LargeImageListListSection.class);
                    break;
                case ItemList.TYPE_SMALL_DETAILED:
                    listSection = Util.deserializeJson(jsonStr, SmallDetailedListListSection.class);
                    break;
                case ItemList.TYPE_SMALL_TOPIC:
                    listSection = Util.deserializeJson(jsonStr, SmallTopicListListSection.class);
                    break;
                // TYPE_SIMPLE binds elements as SimpleLinkListItem, not SimpleListItem.
                case ItemList.TYPE_SIMPLE:
                    listSection = Util.deserializeJson(jsonStr, SimpleListItemListSection.class);
                    break;
                case ItemList.TYPE_GRID:
                    listSection = Util.deserializeJson(jsonStr, GridListListSection.class);
                    break;
                case ItemList.TYPE_ROW_TOPIC:
                    listSection = Util.deserializeJson(jsonStr, RowTopicListListSection.class);
                    break;
            }

            // Any type without a case, including ItemList.TYPE_COVER, leaves listSection null, so
            // the method returns null.
            ItemList itemList = null;
            if (listSection != null)
            {
                itemList = new ItemList();
                itemList.Type = listSection.Type;
                // A missing Items array gives an empty ItemList that still carries its Type.
                if (listSection.getItems() != null)
                    itemList.addAll(listSection.getItems());
            }

            return itemList;
        }


        /**
         * Separate from the widget package's ListSection despite the name; the abstract getItems
         * lets the deserializer read items without knowing the concrete subclass.
         */
        public abstract static class ListSection<T extends ListItem>
        {
            public int Type;
            public int getType(){return Type;}
            public abstract List<T> getItems();
        }
        /**
         * Each subclass declares its own Items field so Jackson sees the concrete element type.
         */
        public static class BannerListSection extends ListSection<BannerListItem>
        {
            public List<BannerListItem> Items;
            public List<BannerListItem> getItems() {return Items; }
        }
        public static class LargeImageListListSection extends ListSection<LargeImageListItem>
        {
            public List<LargeImageListItem> Items;
            public List<LargeImageListItem> getItems() {return Items; }
        }
        public static class SimpleListItemListSection extends ListSection<SimpleLinkListItem>
        {
            public List<SimpleLinkListItem> Items;
            public List<SimpleLinkListItem> getItems() {return Items; }
        }
        public static class SmallDetailedListListSection extends ListSection<SmallDetailedListItem>
        {
            public List<SmallDetailedListItem> Items;
            public List<SmallDetailedListItem> getItems() {return Items; }
        }
        public static class SmallTopicListListSection extends ListSection<SmallTopicListItem>
        {
            public List<SmallTopicListItem> Items;
            public List<SmallTopicListItem> getItems() {return Items; }
        }
        public static class RowTopicListListSection extends ListSection<RowTopicListItem>
        {
            public List<RowTopicListItem> Items;
            public List<RowTopicListItem> getItems() {return Items; }
        }
        public static class GridListListSection extends ListSection<GridListItem>
        {
            public List<GridListItem> Items;
            public List<GridListItem> getItems() {return Items; }
        }

    }


    /**
     * Hands the token text to Util.convertToByteArray and returns its result.
     */
    public static class CustomGUIDDeserializer extends JsonDeserializer<byte[]>
    {
        @Override
        public byte[] deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException
        {
            String str = jsonParser.getText();
            return Util.convertToByteArray(str);
        }
    }

    /**
     * Accepts the value as a JSON number or numeric string; non-numeric text throws
     * NumberFormatException before AllowActions.from is reached.
     */
    public static class CustomJsonAllowActionsDeserializer extends JsonDeserializer<AllowActions>
    {
        @Override
        public AllowActions deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException
        {
            String str = jsonParser.getText();
            return AllowActions.from(Integer.valueOf(str));
        }
    }

    /**
     * Same parsing as the AllowActions deserializer, handing the integer to SendingOptions.from.
     */
    public static class CustomJsonSendingOptionsDeserializer extends JsonDeserializer<SendingOptions>
    {
        @Override
        public SendingOptions deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException
        {
            String str = jsonParser.getText();
            return SendingOptions.from(Integer.valueOf(str));
        }
    }

    /**
     * <h2>Returns a parsed Json object as a Map of unknown (Object) class instances fields</h2>
     *
     * @param jsonStr Serialized Json object
     * @return A Map includes all fields name associated with disclosed objects types, returns null on exceptions
     */
    public static Map<String, Object> deserializeJsonMap(String jsonStr)
    {
        Map<String, Object> keyValMap = null;
        try
        {
            // A new mapper is built on each call, so nothing is shared between calls.
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            TypeFactory typeFactory = mapper.getTypeFactory();
            // Untyped values follow Jackson defaults: nested objects become maps, arrays become
            // lists, whole numbers become Integer or Long and decimals Double, so a Type of 5.0
            // would later read as "5.0" and fail Integer.valueOf.
            MapType mapType = typeFactory.constructMapType(HashMap.class, String.class, Object.class);
            keyValMap = mapper.readValue(jsonStr, mapType);
        }
        catch (IOException e)
        {
            // On malformed JSON the stack trace is printed and null is returned instead of an
            // exception.
            e.printStackTrace();
        }

        return keyValMap;
    }


}
