/*
 * Implements ChangeRequestMapper by copying name, URL, location and tags onto a ChangeRequest
 * builder and setting the public-API flag. It then hands the builder to the interface's credential
 * hook before building.
 */
package org.jalrenor.mc.jpd.pub.v1;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.mc.jpd.ChangeRequest;
import org.jalrenor.mc.jpd.LocationDtoMapper;
import org.mapstruct.factory.Mappers;

class ChangeRequestMapperImpl implements ChangeRequestMapper {

    private final LocationDtoMapper locationDtoMapper =
            Mappers.getMapper( LocationDtoMapper.class );

    @Override
    public ChangeRequest map( JpdRequest jpdRequest) {
        if (jpdRequest == null) {
            return null;
        }

        ChangeRequest.ChangeRequestBuilder changeRequest = ChangeRequest.builder();

        changeRequest.name(jpdRequest.getName());
        changeRequest.url(jpdRequest.getUrl());
        changeRequest.location(locationDtoMapper.map(jpdRequest.getLocation()));
        // Tags are copied into a new list so later edits to the request's list don't reach the
        // change request; with a null list the builder's tags setter is never called.
        List<String> list = jpdRequest.getTags();
        if (list != null) {
            changeRequest.tags(new ArrayList<String>(list));
        }
        changeRequest.publicApiRequest(true);
        // Must run before build(), because the hook writes credentials onto this builder.
        setCredentials(changeRequest, jpdRequest);

        return changeRequest.build();
    }
}
