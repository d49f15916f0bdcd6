/*
 * Part of the stand-in for the app's backend HTTP server (see StubServer): the shape of its seed
 * data file, stubs/server/resources/seed.json, which the server loads into its in-memory state.
 * Entities are written as the server sends them (dates in epoch seconds, media info as
 * "w=..;h=..;s=..", group rights as packed integers). Time table hours below one week
 * (startTime/finishTime in milliseconds) are times of day, laid on today and tomorrow at load.
 */
package stubserver;

import com.talnebex.manmamanam.content.common.ServerMetaData;
import com.talnebex.manmamanam.content.common.entity.Content;
import com.talnebex.manmamanam.content.common.entity.HourTimeTable;
import com.talnebex.manmamanam.content.common.entity.IncreaseCreditOptions;
import com.talnebex.manmamanam.content.common.entity.Instructor;
import com.talnebex.manmamanam.content.common.entity.IntroTopic;
import com.talnebex.manmamanam.content.common.entity.Media;
import com.talnebex.manmamanam.content.common.entity.NotificationType;
import com.talnebex.manmamanam.content.common.entity.PageCategory;
import com.talnebex.manmamanam.content.common.entity.PayGateGroup;
import com.talnebex.manmamanam.content.common.entity.Product;
import com.talnebex.manmamanam.content.common.entity.PublicGroupsCategory;
import com.talnebex.manmamanam.content.common.entity.TimeTable;
import com.talnebex.manmamanam.content.common.entity.UserProfile;
import com.talnebex.manmamanam.content.common.widget.ListSection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Seed {
    public ServerMetaData metaData;
    /** Accounts that exist from the start (the instructor, a commenter). */
    public List<SeedAccount> accounts;
    /** Pages (Type 1) and topics (other types), grouped for the explore tab. */
    public List<PageCategory> pageCategories;
    /** The topics offered after login; their Ids are topic page Ids. */
    public List<IntroTopic> introTopics;
    public List<SeedPost> posts;
    public List<Product> products;
    public List<SeedComment> comments;
    public List<ListSection> academySections;
    public List<SeedBundle> bundles;
    public List<SeedInstructor> instructors;
    public List<PublicGroupsCategory> groupCategories;
    /** Group Id to the user Ids of its admins. */
    public Map<Long, List<Long>> groupAdmins;
    /** Group Id to the notice shown on entering it. */
    public Map<Long, String> groupNotices;
    public List<NotificationType> notificationTypes;
    public IncreaseCreditOptions creditOptions;
    /** Charge card Id to the amount it charges. */
    public Map<Long, Long> chargeCardAmounts;
    /** Parameters and hints may hold {InvoiceId}, {InvoiceKey}, {Amount} and {Base}. */
    public List<PayGateGroup> payGateGroups;
    /** Discount code to its percentage. */
    public Map<String, Integer> discountCodes;
    /** Media Id to the file served for it. */
    public Map<Long, SeedFile> files;

    public static class SeedAccount {
        public String PhoneNumber;
        public boolean PassedIntro;
        public UserProfile Profile;
    }

    public static class SeedPost {
        /** Page holds just the page's Id. */
        public Content Post;
        public List<Long> TopicIds;
    }

    public static class SeedComment {
        public long Id;
        public long CLID;
        public long UserId;
        /** The commented comment's Id; 0 for a top-level comment. */
        public long ReplyTo;
        public String Text;
        public Date Date;
        /** 1 to 5 for a review, else 0. */
        public int Rate;
    }

    public static class SeedBundle {
        public String Id;
        public String title;
        public String description;
        public Media cover;
        public List<ListSection> sections;
    }

    public static class SeedInstructor {
        /** Profile holds just the instructor's UserId (an account above). */
        public Instructor Instructor;
        /** Consultation Id to its price. */
        public Map<Long, Long> Prices;
    }

    public static class SeedFile {
        public String ContentType;
        public String Base64;
    }

    /**
     * Reads seed.json from the class path.
     */
    public static Seed load() throws IOException {
        try (InputStream in = Seed.class.getResourceAsStream("/seed.json")) {
            if (in == null)
                throw new IOException("seed.json is not on the class path");
            return Json.READER.readValue(in, Seed.class);
        }
    }

    private static final long WEEK = 7L * 24 * 3600 * 1000;

    /**
     * The time table with every time-of-day hour laid on today and tomorrow; absolute hours stay.
     * Null stays null (always open) and an empty list stays empty (always closed).
     */
    static TimeTable placeInTime(TimeTable timeTable) {
        if (timeTable == null || timeTable.Hours == null)
            return timeTable;
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        List<HourTimeTable> hours = new ArrayList<>();
        for (HourTimeTable hour : timeTable.Hours) {
            if (hour.finishTime > WEEK) {
                hours.add(hour);
                continue;
            }
            for (int day = 0; day < 2; day++) {
                long dayStart = midnight.getTimeInMillis() + day * 24L * 3600 * 1000;
                HourTimeTable placed = new HourTimeTable();
                placed.startTime = dayStart + hour.startTime;
                placed.finishTime = dayStart + hour.finishTime;
                placed.consultationName = hour.consultationName;
                hours.add(placed);
            }
        }
        TimeTable placed = new TimeTable();
        placed.Hours = hours;
        return placed;
    }
}
