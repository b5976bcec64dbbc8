/*
 * Tests RemoteServices and FlottaInfo helpers under Robolectric. The first and last tests call
 * static string helpers only. The middle test first loads one vehicle into the server through
 * TestSupport.resetStandin, then checks that query values survive a getVehicleInfo round trip.
 */
package org.renralor.android.flottainfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.flottainfo.entities.Vehicle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteServicesTest {

	@Test
	public void ekezetCsereMapsAccentsAndPassesTheRestThrough() {
		assertEquals("Árvíztürö tükörfúrógép", RemoteServices.ekezetCsere("Árvíztűrő tükörfúrógép"));
		// Case is kept while the accent is swapped: À becomes Á, ë becomes é, Ű becomes Ü.
		assertEquals("ÁáÉéÖöÜü", RemoteServices.ekezetCsere("ÀâÊëÕőŰû"));
		String plain = "plain text, 123 ~";
		// assertSame, not assertEquals: a string with nothing to map must come back as the same
		// instance, and null passes through as null.
		assertSame(plain, RemoteServices.ekezetCsere(plain));
		assertNull(RemoteServices.ekezetCsere(null));
	}

	@Test
	public void opQueryValuesReachTheServerIntact() throws Exception {
		// Mixing ő with &, ?, =, % and + means any lost or doubled URL encoding changes the
		// password the server compares.
		String pass = "ő t&k?=%+";
		TestSupport.resetStandin("{\"vehicles\": [{\"id\": 7, \"imei\": \"111\", \"pass\": \"" + pass + "\", \"telszam\": \"+36\","
				+ " \"rsz\": \"ABC123\", \"nev\": \"N\", \"disabled\": false, \"pinpoint\": false, \"szerviz\": false,"
				+ " \"popup\": {\"type\": 0, \"msg\": \"\"}, \"positions\": [], \"alerts\": []}]}");
		RemoteServices remote = new RemoteServices(RuntimeEnvironment.getApplication());
		Vehicle v = remote.getVehicleInfo("111", "", pass);
		assertEquals(7, v.id);
		// terulet receives the pass field, so equality proves every character came back.
		assertEquals(pass, v.terulet);
		try {
			// The embedded &pass= must be sent as part of one value, which then matches no stored
			// password and fails with msg_bad_data.
			remote.getVehicleInfo("111", "", "x&pass=" + pass);
			fail();
		} catch (Exception e) {
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_bad_data), e.getMessage());
		}
	}

	@Test
	public void rendszamFormazasDashesOnlySixCharacterPlates() {
		// Blanks are trimmed, then only six characters get a dash after the third.
		assertEquals("ABC-123", FlottaInfo.rendszamFormazas(" ABC123 "));
		assertEquals("XYZ98", FlottaInfo.rendszamFormazas("XYZ98"));
		assertEquals("ABCD1234", FlottaInfo.rendszamFormazas("ABCD1234"));
	}
}
