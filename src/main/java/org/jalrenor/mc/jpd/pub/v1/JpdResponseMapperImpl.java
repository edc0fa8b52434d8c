/*
 * Implements JpdResponseMapper by copying each Jpd field onto a JpdResponse builder. IDs, URL and
 * location are delegated to helper mappers, and nested status, service and license types are
 * converted by hand. Enums are translated constant by constant, and any constant without a case
 * throws IllegalArgumentException, which aborts the whole mapping. A null input at each nested
 * level maps to null. The local-URL hook runs last, just before build, so its baseUrl replaces the
 * copied one.
 */
package org.jalrenor.mc.jpd.pub.v1;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.mc.jpd.LocationDtoMapper;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.utils.JpdBaseUrlMapper;
import org.jalrenor.mc.jpd.utils.JpdIdMapper;
import org.jalrenor.mc.license.JpdLicense;
import org.mapstruct.factory.Mappers;

class JpdResponseMapperImpl implements JpdResponseMapper {

    /**
     * Helper mappers are obtained once per implementation instance and reused for every call.
     */
    private final LocationDtoMapper locationDtoMapper =
            Mappers.getMapper( LocationDtoMapper.class );
    private final JpdBaseUrlMapper jpdBaseUrlMapper =
            Mappers.getMapper( JpdBaseUrlMapper.class );
    private final JpdIdMapper jpdIdMapper =
            Mappers.getMapper( JpdIdMapper.class );

    @Override
    public JpdResponse map( Jpd jpd) {
        if (jpd == null) {
            return null;
        }

        JpdResponse.JpdResponseBuilder jpdResponse = JpdResponse.builder();

        // The ID and the cold link both go through the same ID mapper, so they come out in the
        // same public form.
        jpdResponse.id(jpdIdMapper.map(jpd.getId()));
        jpdResponse.name(jpd.getName());
        jpdResponse.url(jpdBaseUrlMapper.map(jpd.getUrl()));
        // Copied from the model here, but for local JPDs the hook below replaces it.
        jpdResponse.baseUrl(jpd.getBaseUrl());
        jpdResponse.location(locationDtoMapper.map(jpd.getLocation()));
        jpdResponse.status(jpdStatusToJpdStatus(jpd.getStatus()));
        jpdResponse.local(jpd.isLocal());
        // A null service list stays null rather than becoming empty.
        jpdResponse.services(serviceListToServiceList(jpd.getServices()));
        List<String> tags = jpd.getTags();
        if (tags != null) {
            jpdResponse.tags(new ArrayList<String>(tags));
        }
        // Goes through the interface's default list method, which keeps only in-use licenses in
        // best-first order.
        jpdResponse.licenses(map(jpd.getLicenses()));
        jpdResponse.cold(jpd.isCold());
        jpdResponse.coldLink(jpdIdMapper.map(jpd.getColdLink()));

        // Must come before build() because it writes to the builder; placed after build(), local
        // JPDs would keep the model's baseUrl.
        replaceLocalUrlWithCustomUrl(jpdResponse, jpd);

        return jpdResponse.build();
    }

    @Override
    public JpdResponse.License map( JpdLicense jpdLicense) {
        if (jpdLicense == null) {
            return null;
        }

        JpdResponse.License.LicenseBuilder license = JpdResponse.License.builder();

        license.licenseHash(jpdLicense.getHash());
        license.type(jpdLicense.getType());
        license.expired(jpdLicense.isExpired());
        license.licensedTo(jpdLicense.getLicensedTo());
        license.validThrough(jpdLicense.getValidThrough());

        return license.build();
    }

    /**
     * Translates each of the four model status codes to the same-named response code, and null
     * stays null. A model constant with no matching case throws here.
     */
    protected JpdResponse.JpdStatusCode jpdStatusCodeToJpdStatusCode(Jpd.JpdStatusCode jpdStatusCode) {
        if (jpdStatusCode == null) {
            return null;
        }

        JpdResponse.JpdStatusCode result;

        switch (jpdStatusCode) {
            case ONLINE: result = JpdResponse.JpdStatusCode.ONLINE;
                break;
            case OFFLINE: result = JpdResponse.JpdStatusCode.OFFLINE;
                break;
            case PARTIAL: result = JpdResponse.JpdStatusCode.PARTIAL;
                break;
            case UNAUTHORIZED: result = JpdResponse.JpdStatusCode.UNAUTHORIZED;
                break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + jpdStatusCode );
        }

        return result;
    }

    /**
     * Warnings are copied into a fresh list; a null warnings list leaves them unset.
     */
    protected JpdResponse.JpdStatus jpdStatusToJpdStatus(Jpd.JpdStatus jpdStatus) {
        if (jpdStatus == null) {
            return null;
        }

        JpdResponse.JpdStatus.JpdStatusBuilder jpdStatusBuilder = JpdResponse.JpdStatus.builder();

        jpdStatusBuilder.code(jpdStatusCodeToJpdStatusCode(jpdStatus.getCode()));
        jpdStatusBuilder.message(jpdStatus.getMessage());
        List<String> list = jpdStatus.getWarnings();
        if (list != null) {
            jpdStatusBuilder.warnings(new ArrayList<String>(list));
        }

        return jpdStatusBuilder.build();
    }

    /**
     * Maps the five service types listed below by name; any other constant throws.
     */
    protected JpdResponse.ServiceType serviceTypeToServiceType(Jpd.ServiceType serviceType) {
        if (serviceType == null) {
            return null;
        }

        JpdResponse.ServiceType result;

        switch (serviceType) {
            case ARTIFACTORY: result = JpdResponse.ServiceType.ARTIFACTORY;
                break;
            case XRAY: result = JpdResponse.ServiceType.XRAY;
                break;
            case DISTRIBUTION: result = JpdResponse.ServiceType.DISTRIBUTION;
                break;
            case PIPELINES: result = JpdResponse.ServiceType.PIPELINES;
                break;
            case INSIGHT: result = JpdResponse.ServiceType.INSIGHT;
                break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + serviceType );
        }

        return result;
    }

    /**
     * Only ONLINE and OFFLINE have cases; any other model constant throws.
     */
    protected JpdResponse.ServiceStatusCode serviceStatusCodeToServiceStatusCode(Jpd.ServiceStatusCode serviceStatusCode) {
        if (serviceStatusCode == null) {
            return null;
        }

        JpdResponse.ServiceStatusCode result;

        switch (serviceStatusCode) {
            case ONLINE: result = JpdResponse.ServiceStatusCode.ONLINE;
                break;
            case OFFLINE: result = JpdResponse.ServiceStatusCode.OFFLINE;
                break;
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + serviceStatusCode );
        }

        return result;
    }

    /**
     * Only the code is carried across to the response status.
     */
    protected JpdResponse.ServiceStatus serviceStatusToServiceStatus(Jpd.ServiceStatus serviceStatus) {
        if (serviceStatus == null) {
            return null;
        }

        JpdResponse.ServiceStatus.ServiceStatusBuilder serviceStatusBuilder = JpdResponse.ServiceStatus.builder();

        serviceStatusBuilder.code(serviceStatusCodeToServiceStatusCode(serviceStatus.getCode()));

        return serviceStatusBuilder.build();
    }

    protected JpdResponse.Service serviceToService(Jpd.Service service) {
        if (service == null) {
            return null;
        }

        JpdResponse.Service.ServiceBuilder serviceBuilder = JpdResponse.Service.builder();

        serviceBuilder.type(serviceTypeToServiceType(service.getType()));
        serviceBuilder.status(serviceStatusToServiceStatus(service.getStatus()));

        return serviceBuilder.build();
    }

    /**
     * Keeps order and size. A null element becomes a null entry, because serviceToService returns
     * null for it.
     */
    protected List<JpdResponse.Service> serviceListToServiceList(List<Jpd.Service> list) {
        if (list == null) {
            return null;
        }

        List<JpdResponse.Service> result = new ArrayList<JpdResponse.Service>(list.size());
        for (Jpd.Service service : list) {
            result.add(serviceToService(service));
        }

        return result;
    }
}
