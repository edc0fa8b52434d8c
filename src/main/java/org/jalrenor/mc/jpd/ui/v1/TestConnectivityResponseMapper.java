/*
 * MapStruct mapper that turns a server-details probe result into the connectivity response;
 * unmappedTargetPolicy ERROR makes generation fail if any response property is left unmapped.
 */
package org.jalrenor.mc.jpd.ui.v1;

import org.jalrenor.mc.clients.details.ServerDetailsResult;
import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.ERROR)
interface TestConnectivityResponseMapper {
	TestConnectivityResponseMapper TEST_CONNECTIVITY_RESPONSE_MAPPER =
		Mappers.getMapper(TestConnectivityResponseMapper.class);

	TestConnectivityResponse map(ServerDetailsResult serverDetailsResult);

	/**
	 * Only PLATFORM counts as success; every other status, including null, becomes FAILURE.
	 */
	default TestConnectivityResponse.Status map(final ServerDetailsResult.Status status) {
		if (ServerDetailsResult.Status.PLATFORM == status) {
			return TestConnectivityResponse.Status.SUCCESS;
		}
		return TestConnectivityResponse.Status.FAILURE;
	}
}
