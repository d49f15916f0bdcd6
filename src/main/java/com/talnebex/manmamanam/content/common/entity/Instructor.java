package com.talnebex.manmamanam.content.common.entity;

import java.util.List;

/**
 * This class has no ORM annotations, so instructors are carried only in responses, not stored
 * locally by it.
 */
public class Instructor extends StandardEntity {
    /// <summary>
    /// The profile of instructor
    /// </summary>
    public User Profile;
    /// <summary>
    /// The Banner 
    /// </summary>
    public Media Banner;
    /// <summary>
    /// A summary of Bio of instructor
    /// </summary>
    public String ShortBio;
    /// <summary>
    /// The full Bio of instructor
    /// </summary>
    public String Bio;
    /// <summary>
    /// The reviews section
    /// </summary>
    public Reviews Reviews;
    /// <summary>
    /// Instructor offline consultations
    /// </summary>
    public List<Consultation> Consultations;
    /// <summary>
    /// Instructor online consultations
    /// </summary>
    public List<Consultation> ChatConsultations;

    /**
     * Each tag pairs a display Label with a numeric Id.
     */
    public List<ExpertiseTag> Professions;

    public static class Reviews {
        /// <summary>
        /// The current user review
        /// </summary>
        public Review UserComment;

        /// <summary>
        /// Comments
        /// </summary>
        public List<com.talnebex.manmamanam.content.common.entity.Review> Reviews;
        /// <summary>
        /// The count of comments
        /// </summary>
        public int Count;
        /// <summary>
        /// The CLID for Asking Reviews
        /// </summary>
        public long CLID;
        /// <summary>
        /// The rates
        /// </summary>
        public int[] Rates;
        /// <summary>
        /// Indicate if user can review
        /// </summary>
        public boolean CanReview;
    }

    /**
     * Id stays 0 when the response omits it.
     */
    public static class ExpertiseTag {

        public String Label;
        public int Id;
    }
}
