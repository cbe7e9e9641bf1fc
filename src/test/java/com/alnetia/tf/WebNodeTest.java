/*
 * Checks web pages shown over the game. WebNode gives each page a nonzero id that maps to a
 * WebView. Changes to a view are posted through the main handler, so tests run the looper before
 * looking. The WebViewClient's page events are reported to the engine with the page's id.
 */
package com.alnetia.tf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class WebNodeTest extends EngineTest {
	@Before
	public void startWithA480x800Screen() {
		launch();
		// The screen size set here is the default size of a new page and the base of the positions
		// below.
		JNILib.resize(480, 800);
		// Forgetting after the resize leaves only each test's own calls.
		forget();
	}

	private static WebView view(int id) {
		return WebNode.webnode_id_to_view.get(id);
	}

	private static RelativeLayout.LayoutParams place(int id) {
		return (RelativeLayout.LayoutParams) view(id).getLayoutParams();
	}

	@Test
	public void aNodeShowsAPageOverTheGameAndReportsItsEvents() throws Exception {
		int id = WebNode.create_webnode();
		assertNotEquals(0, id);
		WebNode.webnode_load_url(id, "http://localhost/page");
		// The view is added and the URL loaded on the main looper, so nothing is visible until it
		// runs.
		runMainLooper();
		WebView view = view(id);
		assertSame(WebNode.view_group, view.getParent());
		assertEquals("http://localhost/page", shadowOf(view).getLastLoadedUrl());

		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onLoadResource(view, "http://localhost/a.png");
		client.onPageFinished(view, "http://localhost/page");
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "host not found", "http://localhost/page");
		// A loaded resource is reported as webNodeLoadUrl. An error reports its description, not
		// its URL.
		assertEquals(Arrays.asList("webNodeLoadUrl " + id + " http://localhost/a.png",
				"webNodePageFinished " + id + " http://localhost/page",
				"webNodeReceivedError " + id + " host not found"), calls());
	}

	@Test
	public void positionTurnsCentreCoordinatesIntoMarginsClampedAtZero() {
		int id = WebNode.create_webnode();
		runMainLooper();
		assertEquals(480, place(id).width);
		assertEquals(800, place(id).height);

		// The centre (40, 100) is measured from the screen centre with y going up. left = 240 + 40
		// - 200/2 = 180 and top = 400 - 100 - 100/2 = 250.
		WebNode.position_webnode(id, 40, 100, 200, 100, 0);
		runMainLooper();
		assertEquals(Arrays.asList(180, 250, 200, 100), Arrays.asList(place(id).leftMargin, place(id).topMargin,
				place(id).width, place(id).height));

		// left = 240 - 300 - 100 = -160 and top = 400 - 500 - 50 = -150, so both are clamped to 0.
		WebNode.position_webnode(id, -300, 500, 200, 100, 0);
		runMainLooper();
		assertEquals(Arrays.asList(0, 0), Arrays.asList(place(id).leftMargin, place(id).topMargin));
	}

	@Test
	public void hideShowAndLoadStringReachTheView() {
		int id = WebNode.create_webnode();
		WebNode.hide_webnode(id);
		runMainLooper();
		assertEquals(View.INVISIBLE, view(id).getVisibility());
		WebNode.show_webnode(id);
		WebNode.webnode_load_string(id, "<p>news</p>");
		runMainLooper();
		assertEquals(View.VISIBLE, view(id).getVisibility());
		assertEquals("<p>news</p>", shadowOf(view(id)).getLastLoadData().data);
	}

	@Test
	public void aRemovedNodeLeavesTheGameAndItsEventsAreDropped() throws Exception {
		int id = WebNode.create_webnode();
		runMainLooper();
		WebView view = view(id);
		WebNode.remove_webnode(id);
		runMainLooper();
		assertNull(view.getParent());
		// The removed view's client is still set, but its events no longer reach the engine.
		shadowOf(view).getWebViewClient().onPageFinished(view, "http://localhost/page");
		assertEquals(Collections.emptyList(), calls());
	}

	@Test
	public void createWithoutAMainHandlerGivesZero() {
		// Without a main handler nothing can be posted, so create gives 0 and makes no node.
		WebNode.main_handler = null;
		assertEquals(0, WebNode.create_webnode());
	}
}
