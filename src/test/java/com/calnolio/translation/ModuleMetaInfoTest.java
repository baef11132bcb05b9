/*
 * Checks the group:name:version text form of ModuleMetaInfo: parsing and then writing gives the
 * same string back, a blank part or fewer than three parts is refused with
 * IllegalArgumentException, and sorting goes by group, then name, then version.
 */
package com.calnolio.translation;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ModuleMetaInfoTest {

	@Test
	void persistentStringRoundTrips() {
		ModuleMetaInfo module = ModuleMetaInfo.fromPersistentString("com.calnolio:core:1.2");
		assertEquals(new ModuleMetaInfo("com.calnolio", "core", "1.2"), module);
		assertEquals("com.calnolio:core:1.2", module.toPersistentModuleString());
	}

	@Test
	void blankPartsAndMalformedStringsAreRefused() {
		for (String module : List.of(" :core:1.2", "com.calnolio::1.2", "com.calnolio:core: ", "com.calnolio:core")) {
			assertThrows(IllegalArgumentException.class, () -> ModuleMetaInfo.fromPersistentString(module), module);
		}
	}

	@Test
	void ordersByGroupThenNameThenVersion() {
		// a:a:10 sorts before a:a:9, so the version is compared as text, not as a number.
		assertEquals(List.of("a:a:10", "a:a:9", "a:b:1", "b:a:1"), Stream.of("b:a:1", "a:b:1", "a:a:9", "a:a:10")
				.map(ModuleMetaInfo::fromPersistentString).sorted().map(ModuleMetaInfo::toPersistentModuleString).toList());
	}
}
