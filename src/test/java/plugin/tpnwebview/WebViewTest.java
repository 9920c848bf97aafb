/*
 * Checks the Lua web view plugin on the content view of a launched GameActivity: creating a view,
 * replacing it, loading a URL, moving and resizing it, and removing it. A second newWebView
 * destroys the first view and takes its place, so the child count grows by only one. Calls made
 * before any view exists change nothing.
 */
package plugin.tpnwebview;

import static br.com.draderex.love.GameHarness.eval;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.draderex.love.GameHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.love2d.android.GameActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private ViewGroup launch() {
        // Returns the activity's content view, where the plugin adds its web view as a new child.
        return ((GameActivity) GameHarness.launch("w = require 'plugin.tpnwebview'").get()).getContentView();
    }

    private static void assertBox(WebView view, float x, float y, int width, int height) {
        // Position is read from getX and getY, while size comes from the layout params.
        assertEquals(x, view.getX(), 0);
        assertEquals(y, view.getY(), 0);
        assertEquals(width, view.getLayoutParams().width);
        assertEquals(height, view.getLayoutParams().height);
    }

    @Test
    public void showsMovesAndRemovesAWebView() {
        ViewGroup content = launch();
        // Children already present are counted first, so the web view sits at index views, the
        // first one added after them.
        int views = content.getChildCount();
        eval("w.newWebView(10, 20, 300, 200, function() end)");
        WebView first = (WebView) content.getChildAt(views);
        eval("w.newWebView(10, 20, 300, 200, function() end)");
        // There is still only one extra child: the second view replaced the first, which was
        // destroyed.
        assertEquals(views + 1, content.getChildCount());
        assertTrue(shadowOf(first).wasDestroyCalled());
        WebView view = (WebView) content.getChildAt(views);
        assertBox(view, 10, 20, 300, 200);
        // The new view has JavaScript turned on.
        assertTrue(view.getSettings().getJavaScriptEnabled());
        eval("w.webViewLoadRequest('about:blank')");
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
        eval("w.webViewSetBoundingBox(5, 6, 100, 50)");
        assertBox(view, 5, 6, 100, 50);
        eval("w.webViewRemoveSelf()");
        // Removing the view restores the original child count and destroys it.
        assertEquals(views, content.getChildCount());
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void callsWithoutAWebViewDoNothing() {
        ViewGroup content = launch();
        int views = content.getChildCount();
        // With no web view, none of these three calls raises an error or adds a view.
        eval("w.webViewLoadRequest('about:blank')");
        eval("w.webViewSetBoundingBox(5, 6, 100, 50)");
        eval("w.webViewRemoveSelf()");
        assertEquals(views, content.getChildCount());
    }
}
