/*
 * Immutable request body carrying the JPD URL to test; Jackson binds its one field under the
 * snake_case name jpd_url, and Lombok adds getter, builder, equality and toString.
 */
package org.jalrenor.mc.jpd.ui.v1;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * DTO representing the JSON object sent to test-connectivity endpoint.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@EqualsAndHashCode
@ToString
@Getter
@Builder
final class TestConnectivityRequest {
	private final String jpdUrl;

	@JsonCreator
	TestConnectivityRequest(final String jpdUrl) {
		this.jpdUrl = jpdUrl;
	}
}
