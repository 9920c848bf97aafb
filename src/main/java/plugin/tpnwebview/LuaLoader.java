/*
 * Lua module whose four functions create, load, move and remove one WebView in the activity's
 * content view. invoke registers them under the library name passed as the first Lua argument.
 * Each function reads its Lua arguments on the calling thread, then posts the view work to the UI
 * thread, where the webView field is read and written. Calls are therefore carried out in the
 * order they were posted, and every function except newWebView does nothing when no view exists.
 */
package plugin.tpnwebview;

import android.webkit.WebView;
import android.widget.RelativeLayout;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.LuaReference;
import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction {
	/**
	 * Null means no view is on screen; newWebView's runnable sets it and webViewRemoveSelf's
	 * runnable clears it.
	 */
	private WebView webView = null;

	// Cria o webview nas coordenadas passadas, com JavaScript habilitado
	private int newWebView(LuaState L) {
		new LuaReference().save(L);

		// x and y accept any Lua number and are narrowed to float, while width and height must be
		// integers. A bad argument raises a Lua error before any UI work is posted.
		final float x = (float)L.checkNumber(1);
		final float y = (float)L.checkNumber(2);
		final int width = L.checkInteger(3);
		final int height = L.checkInteger(4);

		TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// A web view made earlier is removed and destroyed first, so at most one is held.
				if (webView != null) {
					TPNEnvironment.getActivity().getContentView().removeView(webView);
					webView.destroy();
				}
				webView = new WebView(TPNEnvironment.getActivity());
				webView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
				webView.setX(x);
				webView.setY(y);
				webView.getSettings().setJavaScriptEnabled(true);
				TPNEnvironment.getActivity().getContentView().addView(webView);
			}
		});

		return 1;
	}

	// Faz a requisiçao da url
	private int webViewLoadRequest(LuaState L) {
		// The URL is read before posting; if the view is removed first, the queued load is
		// skipped.
		final String url = L.checkString(1);

		TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (webView == null) {
					return;
				}
				webView.loadUrl(url);
			}
		});

		return 1;
	}

	// Remove o webview da tela e destroi
	private int webViewRemoveSelf(LuaState L) {
		TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (webView == null) {
					return;
				}
				TPNEnvironment.getActivity().getContentView().removeView(webView);
				webView.destroy();
				webView = null;
			}
		});

		return 1;
	}

	// Seta o retangulo que mostrará o webview com as coordenadas passadas
	private int webViewSetBoundingBox(LuaState L) {
		final float x = (float)L.checkNumber(1);
		final float y = (float)L.checkNumber(2);
		final int width = L.checkInteger(3);
		final int height = L.checkInteger(4);

		TPNEnvironment.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (webView == null) {
					return;
				}
				// The layout params are replaced, not edited, so both the size and the position
				// take effect together on the UI thread.
				webView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
				webView.setX(x);
				webView.setY(y);
			}
		});

		return 1;
	}

	@Override
	public int invoke(LuaState L) {
		// Each JF pairs a Lua-visible name with an adapter that forwards to the matching private
		// method on this instance, so all functions share the one webView field.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new JF("newWebView", new JavaFunction() {@Override public int invoke(LuaState L) {return newWebView(L); }}),
				new JF("webViewLoadRequest", new JavaFunction() {@Override public int invoke(LuaState L) {return webViewLoadRequest(L); }}),
				new JF("webViewRemoveSelf", new JavaFunction() {@Override public int invoke(LuaState L) {return webViewRemoveSelf(L); }}),
				new JF("webViewSetBoundingBox", new JavaFunction() {@Override public int invoke(LuaState L) {return webViewSetBoundingBox(L); }})
		};

		// The module table name comes from Lua argument 1 rather than being fixed here.
		String libName = L.toString( 1 );
		L.register(libName, luaFunctions);

		return 1;
	}
}
