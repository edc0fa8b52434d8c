/*
 * Builds the response by copying the message unchanged and converting the status through the
 * interface's default status mapping.
 */
package org.jalrenor.mc.jpd.ui.v1;

import org.jalrenor.mc.clients.details.ServerDetailsResult;

class TestConnectivityResponseMapperImpl implements TestConnectivityResponseMapper {

    @Override
    public TestConnectivityResponse map( ServerDetailsResult serverDetailsResult ) {
        if ( serverDetailsResult == null ) {
            return null;
        }

        TestConnectivityResponse.TestConnectivityResponseBuilder testConnectivityResponse = TestConnectivityResponse.builder();

        // The default overload is used here, so a null status yields FAILURE, not a null status.
        testConnectivityResponse.status( map( serverDetailsResult.getStatus() ) );
        testConnectivityResponse.message( serverDetailsResult.getMessage() );

        return testConnectivityResponse.build();
    }
}
