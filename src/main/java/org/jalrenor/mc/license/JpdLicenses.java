package org.jalrenor.mc.license;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The licenses of one JPD. "Best" follows the order of LicenseType (a later constant is better).
 */
@ToString
@EqualsAndHashCode
public class JpdLicenses {

    private static final Comparator<JpdLicense> BEST_FIRST = Comparator.comparing(JpdLicense::getType,
            Comparator.nullsFirst(Comparator.<LicenseType>naturalOrder())).reversed();

    private final List<JpdLicense> licenses = new ArrayList<>();

    public void addLicense(JpdLicense license) {
        licenses.add(license);
    }

    /**
     * A copy, best type first; licenses without a type come last.
     */
    public List<JpdLicense> getLicensesSortedBestFirst() {
        List<JpdLicense> sorted = new ArrayList<>(licenses);
        sorted.sort(BEST_FIRST);
        return sorted;
    }

    /**
     * The best type among the licenses, empty when there is none.
     */
    public Optional<LicenseType> getBestLicenseType() {
        return licenses.stream()
                .map(JpdLicense::getType)
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder());
    }

    /**
     * An edge JPD: its best license type is EDGE or EDGE_TRIAL.
     */
    public boolean isEdge() {
        return getBestLicenseType()
                .filter(type -> type == LicenseType.EDGE || type == LicenseType.EDGE_TRIAL)
                .isPresent();
    }
}
