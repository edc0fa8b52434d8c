/*
 * Converts a domain Jpd, with its nested status, services, storage info and licenses, into the
 * JpdResponse that the UI API returns, building each target object through its builder. The
 * top-level map copies plain fields directly and hands id, url, version, location and cold link to
 * the helper mappers. Nested objects go through the protected per-type methods below. Enums are
 * translated constant by constant, so a source constant with no counterpart throws
 * IllegalArgumentException. setLegacyDescription and replaceLocalUrlWithCustomUrlOrDefault run
 * last, so they see the builder with every copied field already in place.
 */
package org.jalrenor.mc.jpd.ui.v1;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.mc.jpd.LocationDtoMapper;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.utils.JpdBaseUrlMapper;
import org.jalrenor.mc.jpd.utils.JpdIdMapper;
import org.jalrenor.mc.jpd.utils.JpdVersionMapper;
import org.jalrenor.mc.license.JpdLicense;
import org.mapstruct.factory.Mappers;

/**
 * Its only fields are the helper mappers, which are looked up once when the instance is created.
 */
class JpdResponseMapperImpl implements JpdResponseMapper {

    /**
     * Each helper mapper comes from MapStruct's Mappers factory. jpdIdMapper serves both the id
     * and the coldLink.
     */
    private final LocationDtoMapper locationDtoMapper = Mappers.getMapper( LocationDtoMapper.class );
    private final JpdBaseUrlMapper jpdBaseUrlMapper = Mappers.getMapper( JpdBaseUrlMapper.class );
    private final JpdVersionMapper jpdVersionMapper = Mappers.getMapper( JpdVersionMapper.class );
    private final JpdIdMapper jpdIdMapper = Mappers.getMapper( JpdIdMapper.class );

    @Override
    public JpdResponse map(Jpd jpd) {
        // A null Jpd yields null, not an empty response. Callers that call setters on the result
        // therefore need a non-null Jpd.
        if ( jpd == null ) {
            return null;
        }

        JpdResponse.JpdResponseBuilder jpdResponse = JpdResponse.builder();

        // JpdUiResource.mapToJpdResponse later replaces both sharedProjects and
        // sharedWithAllProjects with data from the project service, so the values set here survive
        // only for callers that use the mapper directly.
        jpdResponse.sharedProjects( mapSharedProjects( jpd.getSharedWithProjects() ) );
        jpdResponse.id( jpdIdMapper.map( jpd.getId() ) );
        jpdResponse.name( jpd.getName() );
        // url goes through jpdBaseUrlMapper, while baseUrl is copied as is.
        jpdResponse.url( jpdBaseUrlMapper.map( jpd.getUrl() ) );
        jpdResponse.baseUrl( jpd.getBaseUrl() );
        jpdResponse.location( locationDtoMapper.map( jpd.getLocation() ) );
        jpdResponse.status( jpdStatusToJpdStatus( jpd.getStatus() ) );
        jpdResponse.services( serviceListToServiceList( jpd.getServices() ) );
        // Tags are copied into a new list so the response does not share the Jpd's list. A null
        // list leaves the builder's tags untouched.
        List<String> list = jpd.getTags();
        if ( list != null ) {
            jpdResponse.tags( new ArrayList<String>( list ) );
        }
        jpdResponse.licenses( map( jpd.getLicenses() ) );
        // saas is set only when present, so a null keeps whatever the builder holds by default.
        if ( jpd.getSaas() != null ) {
            jpdResponse.saas( jpd.getSaas() );
        }
        jpdResponse.local( jpd.isLocal() );
        jpdResponse.version( jpdVersionMapper.map( jpd.getVersion() ) );
        jpdResponse.storage( storageInfoToStorageInfo( jpd.getStorage() ) );
        jpdResponse.cold( jpd.isCold() );
        jpdResponse.coldLink( jpdIdMapper.map( jpd.getColdLink() ) );
        jpdResponse.sharedWithAllProjects( jpd.isSharedWithAllProjects() );

        // These two calls come after all field copies, so they receive a builder whose fields are
        // already filled.
        setLegacyDescription( jpdResponse, jpd );
        replaceLocalUrlWithCustomUrlOrDefault( jpdResponse, jpd );

        return jpdResponse.build();
    }

    @Override
    public JpdResponse.License map(JpdLicense jpdLicense) {
        if ( jpdLicense == null ) {
            return null;
        }

        JpdResponse.License.LicenseBuilder license = JpdResponse.License.builder();

        license.licenseHash( jpdLicense.getHash() );
        license.type( jpdLicense.getType() );
        license.expired( jpdLicense.isExpired() );
        license.licensedTo( jpdLicense.getLicensedTo() );
        license.validThrough( jpdLicense.getValidThrough() );

        return license.build();
    }

    protected JpdResponse.JpdStatusCode jpdStatusCodeToJpdStatusCode(Jpd.JpdStatusCode jpdStatusCode) {
        if ( jpdStatusCode == null ) {
            return null;
        }

        JpdResponse.JpdStatusCode result;

        // Constants are matched by name, e.g. Jpd PARTIAL becomes JpdResponse PARTIAL. A constant
        // outside these four reaches default and throws.
        switch ( jpdStatusCode ) {
            case ONLINE: result = JpdResponse.JpdStatusCode.ONLINE;
            break;
            case OFFLINE: result = JpdResponse.JpdStatusCode.OFFLINE;
            break;
            case PARTIAL: result = JpdResponse.JpdStatusCode.PARTIAL;
            break;
            case UNAUTHORIZED: result = JpdResponse.JpdStatusCode.UNAUTHORIZED;
            break;
            default:
                throw new IllegalArgumentException( "Unexpected enum constant: " + jpdStatusCode );
        }

        return result;
    }

    protected JpdResponse.JpdStatus jpdStatusToJpdStatus(Jpd.JpdStatus jpdStatus) {
        if ( jpdStatus == null ) {
            return null;
        }

        JpdResponse.JpdStatus.JpdStatusBuilder jpdStatusBuilder = JpdResponse.JpdStatus.builder();

        jpdStatusBuilder.code( jpdStatusCodeToJpdStatusCode( jpdStatus.getCode() ) );
        jpdStatusBuilder.message( jpdStatus.getMessage() );
        // Warnings are copied into a fresh list. A null list leaves warnings unset.
        List<String> list = jpdStatus.getWarnings();
        if ( list != null ) {
            jpdStatusBuilder.warnings( new ArrayList<String>( list ) );
        }

        return jpdStatusBuilder.build();
    }

    protected JpdResponse.ServiceType serviceTypeToServiceType(Jpd.ServiceType serviceType) {
        if ( serviceType == null ) {
            return null;
        }

        JpdResponse.ServiceType result;

        switch ( serviceType ) {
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
            default:
                throw new IllegalArgumentException( "Unexpected enum constant: " + serviceType );
        }

        return result;
    }

    protected JpdResponse.ServiceStatusCode serviceStatusCodeToServiceStatusCode(Jpd.ServiceStatusCode serviceStatusCode) {
        if ( serviceStatusCode == null ) {
            return null;
        }

        JpdResponse.ServiceStatusCode result;

        // Only ONLINE and OFFLINE are accepted. Any other service status constant throws.
        switch ( serviceStatusCode ) {
            case ONLINE: result = JpdResponse.ServiceStatusCode.ONLINE;
            break;
            case OFFLINE: result = JpdResponse.ServiceStatusCode.OFFLINE;
            break;
            default:
                throw new IllegalArgumentException( "Unexpected enum constant: " + serviceStatusCode );
        }

        return result;
    }

    protected JpdResponse.ServiceStatus serviceStatusToServiceStatus(Jpd.ServiceStatus serviceStatus) {
        if ( serviceStatus == null ) {
            return null;
        }

        JpdResponse.ServiceStatus.ServiceStatusBuilder serviceStatusBuilder = JpdResponse.ServiceStatus.builder();

        serviceStatusBuilder.code( serviceStatusCodeToServiceStatusCode( serviceStatus.getCode() ) );

        return serviceStatusBuilder.build();
    }

    protected JpdResponse.Service serviceToService(Jpd.Service service) {
        if ( service == null ) {
            return null;
        }

        JpdResponse.Service.ServiceBuilder serviceBuilder = JpdResponse.Service.builder();

        serviceBuilder.type( serviceTypeToServiceType( service.getType() ) );
        serviceBuilder.status( serviceStatusToServiceStatus( service.getStatus() ) );

        return serviceBuilder.build();
    }

    protected List<JpdResponse.Service> serviceListToServiceList(List<Jpd.Service> list) {
        if ( list == null ) {
            return null;
        }

        // The result list is pre-sized to the input. A null element maps to a null entry, because
        // serviceToService returns null for it.
        List<JpdResponse.Service> result = new ArrayList<JpdResponse.Service>( list.size() );
        for ( Jpd.Service service : list ) {
            result.add( serviceToService( service ) );
        }

        return result;
    }

    protected JpdResponse.StorageInfo storageInfoToStorageInfo(Jpd.StorageInfo storageInfo) {
        if ( storageInfo == null ) {
            return null;
        }

        JpdResponse.StorageInfo.StorageInfoBuilder storageInfoBuilder = JpdResponse.StorageInfo.builder();

        // usedSpace is the only storage field carried into the response.
        storageInfoBuilder.usedSpace( storageInfo.getUsedSpace() );

        return storageInfoBuilder.build();
    }
}
