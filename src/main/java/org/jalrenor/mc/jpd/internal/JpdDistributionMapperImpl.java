/*
 * Implements the mapper interface with explicit builder calls. The list method maps each element
 * in order. The single method copies the name-matched fields, converts the nested location and
 * registration method values, and then hands the builder to afterMapping before building. Null
 * inputs yield null at every level rather than an exception.
 */
package org.jalrenor.mc.jpd.internal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class JpdDistributionMapperImpl implements JpdDistributionMapper {

    @Override
    public List<JpdDistributionResponse> map(List<JpdDistribution> jpdDistributions) {
        if (jpdDistributions == null) {
            return null;
        }

        // Sized to the input so that results line up one-to-one with the source list and keep its
        // order; a null element maps to a null entry.
        List<JpdDistributionResponse> list = new ArrayList<>(jpdDistributions.size());
        for (JpdDistribution jpdDistribution : jpdDistributions) {
            list.add(this.map(jpdDistribution));
        }

        return list;
    }

    @Override
    public JpdDistributionResponse map(JpdDistribution jpdDistribution) {
        if (jpdDistribution == null) {
            return null;
        }

        JpdDistributionResponse.JpdDistributionResponseBuilder jpdDistributionResponse = JpdDistributionResponse.builder();

        jpdDistributionResponse.id(jpdDistribution.getId());
        jpdDistributionResponse.name(jpdDistribution.getName());
        jpdDistributionResponse.artServiceId(jpdDistribution.getArtServiceId());
        jpdDistributionResponse.local(jpdDistribution.isLocal());
        jpdDistributionResponse.artVersion(jpdDistribution.getArtVersion());
        jpdDistributionResponse.location(jpdLocationToJpdLocation(jpdDistribution.getLocation()));
        // Copied into a new insertion-ordered set, so later additions to the distribution do not
        // reach the response; a null set leaves the builder's entitlements unset.
        Set<String> entitlements = jpdDistribution.getEntitlements();
        if (entitlements != null) {
            jpdDistributionResponse.entitlements(new LinkedHashSet<>(entitlements));
        }
        jpdDistributionResponse.registrationMethod(registrationMethodToRegistrationMethod(jpdDistribution.getRegistrationMethod()));
        jpdDistributionResponse.saas(jpdDistribution.isSaas());

        // Must come after the plain copies, since afterMapping fills the ignored targets and
        // overwrites saas with the same value.
        afterMapping(jpdDistributionResponse, jpdDistribution);

        return jpdDistributionResponse.build();
    }

    protected JpdDistributionResponse.JpdLocation jpdLocationToJpdLocation(JpdDistribution.JpdLocation jpdLocation) {
        if (jpdLocation == null) {
            return null;
        }

        JpdDistributionResponse.JpdLocation.JpdLocationBuilder jpdLocationBuilder = JpdDistributionResponse.JpdLocation.builder();

        jpdLocationBuilder.city(jpdLocation.getCity());
        jpdLocationBuilder.countryCode(jpdLocation.getCountryCode());
        jpdLocationBuilder.latitude(jpdLocation.getLatitude());
        jpdLocationBuilder.longitude(jpdLocation.getLongitude());

        return jpdLocationBuilder.build();
    }

    protected JpdDistributionResponse.RegistrationMethod registrationMethodToRegistrationMethod(JpdDistribution.RegistrationMethod registrationMethod) {
        if (registrationMethod == null) {
            return null;
        }

        JpdDistributionResponse.RegistrationMethod result;
        // Maps constants by name between the two enums; the default branch fires only for a
        // constant not listed, turning the mismatch into an IllegalArgumentException.
        switch (registrationMethod) {
            case BASIC:
                result = JpdDistributionResponse.RegistrationMethod.BASIC;
                break;
            case JOIN_KEY:
                result = JpdDistributionResponse.RegistrationMethod.JOIN_KEY;
                break;
            case TOKEN:
                result = JpdDistributionResponse.RegistrationMethod.TOKEN;
                break;
            default:
                throw new IllegalArgumentException("Unexpected enum constant: " + registrationMethod);
        }

        return result;
    }
}
