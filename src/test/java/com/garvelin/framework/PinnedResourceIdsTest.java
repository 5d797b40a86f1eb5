/*
 * Every public entry pinned in res/values/public.xml is read with a regular expression, its id is
 * looked up by reflection in com.garvelin.framework.R, and that id is resolved back through the
 * app's Resources to check its name and type.
 */
package com.garvelin.framework;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The resources read through com.garvelin.framework.R resolve, in the resource package the build makes, to the
 * resources of the same name (res/values/public.xml pins them).
 */
@RunWith(RobolectricTestRunner.class)
public class PinnedResourceIdsTest {

	@Test
	public void frameworkIdsNameTheSameResources() throws Exception {
		// The path is relative to the working directory, so the test expects to run from the
		// project root.
		String pins = new String(java.nio.file.Files.readAllBytes(new File("src/main/res/values/public.xml").toPath()), "UTF-8");
		// The pattern needs the type attribute before the name attribute; entries written the
		// other way round are not matched.
		Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"(\\w+)\"").matcher(pins);
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		while (m.find()) {
			// m.group(1) names the nested R class, for example R$string, and m.group(2) names the
			// static int field read from it.
			int id = Class.forName("com.garvelin.framework.R$" + m.group(1)).getField(m.group(2)).getInt(null);
			assertEquals(m.group(1) + "/" + m.group(2), m.group(2), res.getResourceEntryName(id));
			assertEquals(m.group(2), m.group(1), res.getResourceTypeName(id));
			checked++;
		}
		// Requiring more than 100 matches keeps the test from passing with nothing checked if the
		// pattern stops matching the file.
		assertEquals(true, checked > 100);
	}
}
