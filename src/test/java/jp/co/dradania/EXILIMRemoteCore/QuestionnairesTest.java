/*
 * Drives the questionnaire flow with Robolectric: MainActivity starts QuestionnairesActivity,
 * whose WebView first loads the localized site. The test feeds the WebView client a host-lookup
 * error so that it falls back to the bundled questionnaires_no_net page. follow finds a link by
 * its text in that page's raw HTML and passes its href to shouldOverrideUrlLoading, as a tap
 * would. The tests check that OK and Cancel each store an answer and finish the activity, that
 * back alone does not close it, and that a declined questionnaire is not started again.
 */
package jp.co.dradania.EXILIMRemoteCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The questionnaire after the terms: the site can't be reached, so the bundled page answers it. */
@RunWith(RobolectricTestRunner.class)
public class QuestionnairesTest {

	/** Opens the questionnaire the main screen started, and has its site fail to load as it does here. */
	private static WebView openOffline(MainActivity inMain) {
		Intent theIntent = shadowOf(inMain).getNextStartedActivity();
		assertEquals(QuestionnairesActivity.class.getName(), theIntent.getComponent().getClassName());
		QuestionnairesActivity theQuestionnaires = Robolectric.buildActivity(QuestionnairesActivity.class, theIntent).setup().get();
		WebView theWebView = (WebView) theQuestionnaires.findViewById(R.id.webView);
		String theSite = shadowOf(theWebView).getLastLoadedUrl();
		assertEquals(LocalizedString.getString("QuestionnairesSite"), theSite);
		// Only the client's error callback is invoked by hand, so the switch to the bundled page
		// asserted next is done by the client itself.
		shadowOf(theWebView).getWebViewClient().onReceivedError(theWebView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", theSite);
		assertEquals("file:///android_res/raw/questionnaires_no_net.html", shadowOf(theWebView).getLastLoadedUrl());
		return theWebView;
	}

	/** The user follows the bundled page's link with this text. */
	private static void follow(WebView inWebView, String inText) {
		// The pattern needs the anchor's closing quote and '>' right before the text and '<' right
		// after it, so spaces or markup around the text would miss. inText is not quoted, so it
		// must hold no regex metacharacters.
		Matcher theLink = Pattern.compile("href=\"([^\"]+)\">" + inText + "<")
				.matcher(Util.readRawTextResource(R.raw.questionnaires_no_net, "UTF-8", inWebView.getContext()));
		assertTrue(theLink.find());
		// true means the client handled the link itself rather than letting the WebView navigate.
		assertTrue(shadowOf(inWebView).getWebViewClient().shouldOverrideUrlLoading(inWebView, theLink.group(1)));
	}

	@Test
	public void termsConfirmOpensTheQuestionnaireAndOkStoresAccepted() {
		MainActivity theMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the positive button posted, including starting the
		// questionnaire that openOffline then reads.
		shadowOf(Looper.getMainLooper()).idle();
		WebView theWebView = openOffline(theMain);
		QuestionnairesActivity theQuestionnaires = (QuestionnairesActivity) theWebView.getContext();

		// Back alone must leave the questionnaire open; only an answer closes it.
		theQuestionnaires.onBackPressed();
		assertFalse(theQuestionnaires.isFinishing());

		follow(theWebView, "OK");
		assertTrue(AppPreferences.getQuestionnairesAccepted(theQuestionnaires));
		assertTrue(theQuestionnaires.isFinishing());
	}

	@Test
	public void cancelStoresNotAcceptedAndItIsNotShownAgainInThisRun() {
		// With the terms already stored as accepted, no terms dialog is clicked here, and setup
		// alone leads to the questionnaire.
		AppPreferences.setTermsOfUseAccepted(true, RuntimeEnvironment.getApplication());
		ActivityController<MainActivity> theMain = Robolectric.buildActivity(MainActivity.class).setup();
		WebView theWebView = openOffline(theMain.get());

		follow(theWebView, "Cancel");
		// The key now exists with the value false, so Cancel still counts as an answer, unlike a
		// questionnaire never answered.
		assertTrue(AppPreferences.isExistsKey_GetQuestionnairesAccepted(theMain.get()));
		assertFalse(AppPreferences.getQuestionnairesAccepted(theMain.get()));
		assertTrue(((QuestionnairesActivity) theWebView.getContext()).isFinishing());

		// After pause and resume the main screen starts no activity, so the declined questionnaire
		// is not asked again.
		theMain.pause().resume();
		assertNull(shadowOf(theMain.get()).getNextStartedActivity());
	}
}
