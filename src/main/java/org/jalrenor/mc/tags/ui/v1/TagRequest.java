package org.jalrenor.mc.tags.ui.v1;

import jakarta.validation.constraints.NotBlank;

import lombok.Builder;
import lombok.Value;

/**
 * A tag to attach, as JSON {"tag": "..."}.
 */
@Value
@Builder
public class TagRequest {

    @NotBlank
    String tag;
}
