/*
 * Checks the persistent form of ProjectBuild, which is the marker v1, the version and an
 * eight-digit yyyyMMdd date joined by _&_, and checks that reading it back, also for ofToday,
 * gives an equal build.
 */
package com.calnolio.translation;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProjectBuildTest {

	@Test
	void persistentStringRoundTrips() {
		ProjectBuild build = ProjectBuild.of("2.3", 2024, 3, 5);
		assertEquals("v1_&_2.3_&_20240305", build.toPersistent());
		assertEquals(build, ProjectBuild.fromPersistent(build.toPersistent()));
		LocalDate today = LocalDate.now();
		assertEquals(ProjectBuild.of("2.3", today.getYear(), today.getMonthValue(), today.getDayOfMonth()),
				ProjectBuild.fromPersistent(ProjectBuild.ofToday("2.3").toPersistent()));
	}

	@Test
	void fourPartFormTakesTheLastPartAsDate() {
		// With four parts after the marker, only the last part is read as the date, and the
		// version comes back as 99.
		assertEquals(ProjectBuild.of("99", 2024, 3, 5), ProjectBuild.fromPersistent("v1_&_a_&_b_&_c_&_20240305"));
	}

	@Test
	void malformedStringsAreRefused() {
		for (String build : List.of("2.3_&_20240305", "v1_&_20240305", "v1_&_a_&_b_&_20240305", "v1_&_2.3_&_2024035")) {
			assertThrows(IllegalArgumentException.class, () -> ProjectBuild.fromPersistent(build), build);
		}
	}
}
