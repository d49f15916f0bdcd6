package com.talnebex.manmamanam.content.common.widget;

import com.talnebex.manmamanam.content.common.entity.Instructor;
import com.talnebex.manmamanam.content.common.entity.PublicGroup;
import com.talnebex.manmamanam.content.common.entity.StandardEntity;

/**
 * An action run when a widget is clicked. Type holds one of the TYPE_ constants below and Data
 * holds its parameter as text. Context is filled only for TYPE_GROUP and TYPE_OPEN_PRIVATE_CLASS,
 * and then holds a PublicGroup.
 */
public class ClickAction extends StandardEntity
{

    /**
     * The values are 1 to 15 plus TYPE_DO_LOOPBACK at -2. A new constant must not reuse any of
     * these.
     */
    public int Type;
    public String Data;
    public StandardEntity Context;

    /**
     * Denotes that clicking on target will cause application to open web page in predefined browser
     */
    public static final int TYPE_OPEN_WEB = 1;

    /**
     * Denotes that clicking on target will cause application to navigate user towards a topic
     */
    public static final int TYPE_OPEN_POST = 2;

    /**
     * Denotes that clicking on target will cause application to navigate user towards an instructor page
     */
    public static final int TYPE_INSTRUCTOR = 3;

    /**
     * Denotes that clicking on target will cause application to navigate user to Open Counsultation entry point
     */
    public static final int TYPE_OPEN_CONSULTATION = 4;

    /**
     * Denotes that clicking on target will cause application to navigate user to public group page
     */
    public static final int TYPE_GROUP = 5;

    /**
     * Denotes that clicking on target will cause application to navigate user to bundle page.
     */
    public static final int TYPE_BUNDLE = 6;

    /**
     * Denotes that clicking on target will cause application to navigate user to video playback
     */
    public static final int TYPE_VIDEO = 7;

    /**
     * Denotes that clicking on target will cause application to navigate user to a page
     */
    public static final int TYPE_OPEN_PAGE = 8;

    /**
     * Denotes that clicking on target will cause application to navigate user to an interest/topic page
     */
    public static final int TYPE_OPEN_TOPIC = 9;

    /**
     * Denotes that clicking on target will cause application to navigate user to a product
     */
    public static final int TYPE_OPEN_PRODUCT = 10;

    /**
     * Denotes that clicking on target will cause application to navigate user to Online Class page
     */
    public static final int TYPE_CLASS = 11;

    /**
     * Denotes that clicking on target will cause application to navigate user to an instructor's phone calling
     * entry point in Open Counsulting panel
     */
    public static final int TYPE_OPEN_INSTRUCTOR_CALL = 12;

    /**
     * Denotes that clicking on target will cause application to navigate user to an instructor's chat session
     * entry point in Open Counsulting panel
     */
    public static final int TYPE_OPEN_INSTRUCTOR_CHAT = 13;

    /**
     * Denotes that clicking on target will cause application to navigate user to a private group page
     */
    public static final int TYPE_OPEN_PRIVATE_CLASS = 14;

    /**
     * Denotes that clicking on target will cause application to navigate user to an invoice panel
     */
    public static final int TYPE_OPEN_INVOICE = 15;

    /**
     * Denotes that clicking on target will cause application to do some loopback stuff
     */
    public static final int TYPE_DO_LOOPBACK = -2;



    /**
     * Base for typed action payloads. Each subclass adds exactly one field.
     */
    public static class ActionData extends StandardEntity {}

    public static class InstructorActionData extends ActionData
    {
        public Instructor instructor;
    }

    public static class OpenWebActionData extends ActionData
    {
        public String url;
    }

    public static class GroupActionData extends ActionData
    {
        public PublicGroup publicGroup;
    }


}
