package org.jalrenor.mc.jdbc.repositories;

import lombok.Builder;
import lombok.Value;

/**
 * A row of mc_tag; id is null before the tag is stored.
 */
@Value
@Builder
public class Tag {

    Long id;
    String value;
}
