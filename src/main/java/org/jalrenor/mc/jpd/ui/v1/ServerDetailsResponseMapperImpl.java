/*
 * Converts a server details probe result into the UI response by copying its message and
 * translating its status enum into the response's serviceType enum.
 */
package org.jalrenor.mc.jpd.ui.v1;

import org.jalrenor.mc.clients.details.ServerDetailsResult;

class ServerDetailsResponseMapperImpl implements ServerDetailsResponseMapper {

    @Override
    public ServerDetailsResponse map(ServerDetailsResult result) {
        if ( result == null ) {
            return null;
        }

        ServerDetailsResponse.ServerDetailsResponseBuilder serverDetailsResponse = ServerDetailsResponse.builder();

        serverDetailsResponse.serviceType( statusToServiceType( result.getStatus() ) );
        serverDetailsResponse.message( result.getMessage() );

        return serverDetailsResponse.build();
    }

    /**
     * Translation is by constant name, e.g. CONNECTION_FAILED becomes ServiceType
     * CONNECTION_FAILED. A null status gives a null serviceType, and a status outside the three
     * handled here throws IllegalArgumentException.
     */
    protected ServerDetailsResponse.ServiceType statusToServiceType(ServerDetailsResult.Status status) {
        if ( status == null ) {
            return null;
        }

        ServerDetailsResponse.ServiceType serviceType;

        switch ( status ) {
            case PLATFORM: serviceType = ServerDetailsResponse.ServiceType.PLATFORM;
            break;
            case LEGACY_SERVICE_UNKNOWN_VERSION: serviceType = ServerDetailsResponse.ServiceType.LEGACY_SERVICE_UNKNOWN_VERSION;
            break;
            case CONNECTION_FAILED: serviceType = ServerDetailsResponse.ServiceType.CONNECTION_FAILED;
            break;
            default:
                throw new IllegalArgumentException( "Unexpected enum constant: " + status );
        }

        return serviceType;
    }
}
