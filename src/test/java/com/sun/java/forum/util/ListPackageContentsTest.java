package com.sun.java.forum.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.ch2.pc8.imouto.plugin.user.ImoutoRSSTalkThread;

import org.junit.jupiter.api.Test;

import com.hp.hpl.jena.rdf.model.Model;

/**
 * A package's classes found on the class path that the tests run with.
 */
class ListPackageContentsTest {

	@Test
	void listsThePackageWithoutSubpackagesFromDirectoriesAndJars() {
		// target/classes, a directory that is not the first class path entry
		List<Class> plugins = new ListPackageContents(ImoutoRSSTalkThread.class.getPackage(), false).getPackageContents();
		// The list is the failure message, so a miss shows what was found.
		assertTrue(plugins.contains(ImoutoRSSTalkThread.class), plugins.toString());

		// jena-core's jar, which also holds com.hp.hpl.jena.rdf.model.impl
		List<Class> model = new ListPackageContents(Model.class.getPackage(), false).getPackageContents();
		assertTrue(model.contains(Model.class));
		// Every class must be in exactly Model's package, so nothing from a subpackage in the same
		// jar may slip in.
		for (Class c : model) {
			assertEquals(Model.class.getPackageName(), c.getPackageName());
		}
	}
}
