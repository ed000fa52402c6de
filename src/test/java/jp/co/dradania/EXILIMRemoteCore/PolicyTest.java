/*
 * Checks with Robolectric that the policy screen, once set up, is titled with the localized
 * UsePolicy string. It also checks that policyText holds the raw eul resource read as UTF-16, and
 * that the text has no key listener.
 */
package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The policy screen shows the terms of use, read-only. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {

	@Test
	public void policyShowsTheTermsReadOnly() {
		PolicyActivity thePolicy = Robolectric.buildActivity(PolicyActivity.class).setup().get();
		TextView theText = (TextView) thePolicy.findViewById(R.id.policyText);

		assertEquals(LocalizedString.getString("UsePolicy"), thePolicy.getTitle().toString());
		assertEquals(Util.readRawTextResource(R.raw.eul, "UTF-16", thePolicy), theText.getText().toString());
		// A null key listener means the TextView takes no typed input, which is what keeps the
		// terms read-only.
		assertNull(theText.getKeyListener());
	}
}
