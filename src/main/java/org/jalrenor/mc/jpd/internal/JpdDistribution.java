/*
 * Holds one distribution's details as a Lombok value with a builder, plus collections of licenses,
 * license issues and entitlements that the add methods grow in place. The package-private queries
 * read those collections so the mapper can derive a license type, an edge flag and a license
 * status without exposing the collections themselves.
 */
package org.jalrenor.mc.jpd.internal;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.mc.license.JpdLicense;
import org.jalrenor.mc.license.JpdLicenses;
import org.jalrenor.mc.license.LicenseType;

@Value
@Builder(toBuilder = true)
public class JpdDistribution {

    String id;
    String name;
    String url;
    String baseUrl;
    String artVersion;
    String artServiceId;
    boolean saas;
    JpdLicenses licenses = new JpdLicenses();
    JpdLocation location;
    boolean local;
    Set<LicenseIssue> licenseIssues = new HashSet<>();
    String edgeStatus;
    Set<String> entitlements = new HashSet<>();
    RegistrationMethod registrationMethod;

    public void addLicense(JpdLicense license) {
        licenses.addLicense(license);
    }

    public void addLicenseIssue(LicenseIssue licenseIssue) {
        licenseIssues.add(licenseIssue);
    }

    public void addEntitlements(Set<String> entitlements) {
        this.entitlements.addAll(entitlements);
    }

    Optional<LicenseType> getBestLicenseType() {
        return licenses.getBestLicenseType();
    }

    boolean isEdge() {
        return licenses.isEdge();
    }

    /**
     * Each has* check only tests membership, so several issues can be present at once; the mapper
     * decides which one wins.
     */
    boolean hasNoLicense() {
        return licenseIssues.contains(LicenseIssue.NO_LICENSE);
    }

    boolean hasLicenseExpired() {
        return licenseIssues.contains(LicenseIssue.LICENSE_EXPIRED);
    }

    boolean hasDuplicated() {
        return licenseIssues.contains(LicenseIssue.LICENSE_DUPLICATE);
    }

    @Value
    @Builder
    public static class JpdLocation {

        String city;
        String countryCode;
        double latitude;
        double longitude;
    }

    /**
     * These problems are recorded through addLicenseIssue; because they are kept in a set, adding
     * the same issue twice leaves one entry.
     */
    public enum LicenseIssue {
        NO_LICENSE,
        LICENSE_EXPIRED,
        LICENSE_DUPLICATE,
    }

    public enum RegistrationMethod {
        BASIC,
        JOIN_KEY,
        TOKEN
    }
}
