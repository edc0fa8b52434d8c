package org.jalrenor.mc.jdbc.repositories;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A row of mc_jpd. id is the row's own key, jpdId the JPD key (the JpdId key) that the detail
 * tables refer to; create assigns it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Jpd {

    private Long id;
    private Long jpdId;
    private String name;
    private String url;
    private String hash;
    private Boolean saas;
    private boolean legacy;
    private JpdLocation jpdLocation;
    private Date registrationTime;
}
