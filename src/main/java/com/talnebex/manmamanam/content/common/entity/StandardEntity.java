package com.talnebex.manmamanam.content.common.entity;

import java.io.Serializable;

/**
 * Base of every entity the app exchanges with the server or keeps locally. Entities travel
 * between screens as Serializable extras.
 */
public class StandardEntity implements Serializable {
}
