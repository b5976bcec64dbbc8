/*
 * Tests how HttpObjectServices turns a response into an object or into an HttpServiceException,
 * and that it fails without network, under Robolectric. responseToObject is private, so parse
 * reaches it by reflection and rethrows the cause of InvocationTargetException, letting tests
 * catch the exception it really threw. failure expects that exception and returns its message.
 * Distinct strings go to the constructor, so each assertion shows which message was chosen.
 */
package org.renralor.android.flottainfo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renralor.android.flottainfo.entities.Popup;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpObjectServicesTest {

	static HttpObjectServices services() {
		HttpObjectServices.ErrorMessages messages = new HttpObjectServices.ErrorMessages();
		messages.put("not_found", "bad data");
		return new HttpObjectServices("no net", "net error", "default", messages, RuntimeEnvironment.getApplication());
	}

	static Object parse(String response, Type type) throws Exception {
		Method m = HttpObjectServices.class.getDeclaredMethod("responseToObject", Reader.class, Type.class);
		m.setAccessible(true);
		try {
			// Each call builds new services and a fresh StringReader, so no state is carried from
			// one parse to the next.
			return m.invoke(services(), new StringReader(response), type);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	static String failure(String response) throws Exception {
		try {
			parse(response, Popup.class);
			fail("no error for " + response);
			// Never reached, since fail throws, but the method must still return on every path.
			return null;
		} catch (HttpObjectServices.HttpServiceException e) {
			return e.getMessage();
		}
	}

	@Test
	public void envelopeIsParsedAfterLeadingWhitespace() throws Exception {
		// Spaces, CR, LF and tab before the <<!ok!>> marker are skipped, and the JSON after it is
		// read as the requested type: here Popup, then Boolean.
		Popup popup = (Popup) parse(" \r\n\t<<!ok!>> {\"type\":2,\"msg\":\"figyelem\"}", Popup.class);
		assertEquals(2, popup.type);
		assertEquals("figyelem", popup.msg);
		assertEquals(Boolean.TRUE, parse("<<!ok!>> true", Boolean.class));
	}

	@Test
	public void badEnvelopesAndErrorCodesGiveTheirMessages() throws Exception {
		// Each case here gives the default message: empty input, text before the marker, a cut-off
		// marker, an unknown marker, an er code missing from the table, and broken JSON after ok.
		assertEquals("default", failure(""));
		assertEquals("default", failure("x<<!ok!>> {}"));
		assertEquals("default", failure("<<!ok!"));
		assertEquals("default", failure("<<!xx!>> {}"));
		// The code is matched after the spaces and the newline around not_found are trimmed,
		// giving its mapped "bad data".
		assertEquals("bad data", failure("<<!er!>>  not_found \n"));
		assertEquals("default", failure("<<!er!>> other_code"));
		assertEquals("default", failure("<<!ok!>> {\"type\": ["));
	}

	@Test
	public void noNetworkFailsBeforeAnyRequest() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// The same check runs on getObject when i is 0 and on postObject when i is 1.
		for (int i = 0; i < 2; i++) {
			try {
				if (i == 0) services().getObject("https://unreachable.example/", Popup.class);
				else services().postObject("https://unreachable.example/", "x", Popup.class);
				fail();
			} catch (HttpObjectServices.HttpServiceException e) {
				assertEquals("no net", e.getMessage());
			}
		}
	}
}
