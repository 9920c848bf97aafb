/*
 * Exposes HTTP request and cancel functions to Lua on top of one shared OkHttp client. request
 * enqueues an asynchronous call tagged with a fresh UUID, returns that id to Lua, and later sends
 * the Lua listener an ended event, plus optional progress events, through
 * TPNEnvironment.dispatchTask so the listener runs in the Lua runtime rather than on OkHttp's
 * threads. cancel finds calls by that tag, and stopping the activity cancels every call on the
 * shared dispatcher. Download progress comes from a response body wrapper that counts bytes as
 * they are read.
 */
package plugin.tpnnetworking;

import android.content.Intent;

import br.com.draderex.tpnlibrary.JF;
import br.com.draderex.tpnlibrary.LuaTools;
import br.com.draderex.tpnlibrary.TPNActivityListener;
import br.com.draderex.tpnlibrary.TPNEnvironment;
import br.com.draderex.tpnlibrary.TPNRuntime;
import br.com.draderex.tpnlibrary.TPNRuntimeTask;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaValueProxy;
import com.naef.jnlua.NamedJavaFunction;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpMethod;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class LuaLoader implements JavaFunction, TPNActivityListener {
	/**
	 * Built once; per-request clients derive from it with newBuilder, which shares its dispatcher,
	 * so cancel and onStop reach their calls too.
	 */
	private OkHttpClient sharedClient;

	public LuaLoader() {
		TPNEnvironment.registerActivityListeners(this);

		sharedClient = new OkHttpClient.Builder()
				.addInterceptor(new RedirectInterceptor())
				.build();
	}

	/**
	 * Takes the UUID that request returned and matches it against the tag of each queued and
	 * running call; an id with no match does nothing. A cancelled call ends through onFailure, so
	 * the listener still gets an ended event with isError true. Returns no Lua values.
	 */
	private int cancel(LuaState L) {
		UUID requestId = L.checkJavaObject(1, UUID.class);

		for (Call call : sharedClient.dispatcher().queuedCalls()) {
			if (requestId.equals(call.request().tag())) {
				call.cancel();
			}
		}

		for (Call call : sharedClient.dispatcher().runningCalls()) {
			if (requestId.equals(call.request().tag())) {
				call.cancel();
			}
		}

		return 0;
	}

	/**
	 * The listener is pushed first, so call(1, 0) invokes it with the event table as its one
	 * argument and discards any results. status is -1 for failures, and response carries the raw
	 * bytes as a Lua string.
	 */
	private void dispatchEndedCallback(final LuaValueProxy listener, final boolean isError, final UUID requestId,
									   final int status, final String url, final Headers responseHeaders,
									   final byte[] response) {
		TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
			@Override
			public void executeUsing(TPNRuntime runtime) {
				LuaState L = runtime.getLuaState();

				L.pushJavaObject(listener);

				L.newTable();
				L.pushBoolean(isError);
				L.setField(-2, "isError");
				L.pushString("networkRequest");
				L.setField(-2, "name");
				L.pushString("ended");
				L.setField(-2, "phase");
				L.pushJavaObject(requestId);
				L.setField(-2, "requestId");
				L.pushInteger(status);
				L.setField(-2, "status");
				L.pushString(url);
				L.setField(-2, "url");

				L.newTable();
				if (responseHeaders != null) {
					// Headers go into a table keyed by name, so of two headers with the same name,
					// such as two Set-Cookie lines, only the later value survives.
					for (int i = 0; i < responseHeaders.size(); i++) {
						L.pushString(responseHeaders.value(i));
						L.setField(-2, responseHeaders.name(i));
					}
				}
				L.setField(-2, "responseHeaders");

				L.pushString("text");
				L.setField(-2, "responseType");

				L.pushBytes(response);
				L.setField(-2, "response");

				L.call(1, 0);
			}
		});
	}

	/**
	 * bytesEstimated is the body's content length, which OkHttp gives as -1 when it is unknown.
	 */
	private void dispatchProgressCallback(final LuaValueProxy listener, final UUID requestId,
										  final double totalBytes, final double bytesTransferred) {
		TPNEnvironment.dispatchTask(new TPNRuntimeTask() {
			@Override
			public void executeUsing(TPNRuntime runtime) {
				LuaState L = runtime.getLuaState();

				L.pushJavaObject(listener);

				L.newTable();
				L.pushString("networkRequest");
				L.setField(-2, "name");
				L.pushString("progress");
				L.setField(-2, "phase");
				L.pushJavaObject(requestId);
				L.setField(-2, "requestId");
				L.pushNumber(totalBytes);
				L.setField(-2, "bytesEstimated");
				L.pushNumber(bytesTransferred);
				L.setField(-2, "bytesTransferred");

				L.call(1, 0);
			}
		});
	}

	/**
	 * Lua arguments are the url, the method, the listener and an optional table with headers, body
	 * and progress; one value, the request id, is returned.
	 */
	private int request(LuaState L) {
		OkHttpClient client = sharedClient;
		final UUID requestId = UUID.randomUUID();
		final String url = L.checkString(1);
		String method = L.checkString(2);
		final LuaValueProxy listener = L.getProxy(3);
		Map<String, String> headers = new HashMap<String, String>();
		RequestBody requestBody = null;

		if (L.isTable(4)) {
			L.getField(4, "headers");

			if (!L.isNil(-1)) {
				headers = LuaTools.checkStringKeysMap(L, -1, String.class);
			}

			L.pop(1);

			// A body is read only for methods other than GET; for GET any body field is ignored.
			if (!method.equals("GET")) {
				L.getField(4, "body");

				if (!L.isNil(-1)) {
					requestBody = RequestBody.create(MediaType.parse(""), L.checkString(-1));
				}

				L.pop(1);
			}

			L.getField(4, "progress");

			// Only the value "download" turns progress on; a non-string value raises a Lua error
			// through checkString.
			if (!L.isNil(-1) && L.checkString(-1).equals("download")) {
				ProgressListener progressListener = new ProgressListener() {
					@Override
					public void update(long bytesRead, long contentLength, boolean done) {
						dispatchProgressCallback(listener, requestId, contentLength, bytesRead);
					}
				};

				// The progress interceptor goes on a client derived for this request alone, as a
				// network interceptor so it wraps the body of each network response.
				client = sharedClient.newBuilder().addNetworkInterceptor(new Interceptor() {
					@Override
					public Response intercept(Chain chain) throws IOException {
						Response originalResponse = chain.proceed(chain.request());
						return originalResponse.newBuilder().body(new ProgressResponseBody(originalResponse.body(), progressListener)).build();
					}
				}).build();
			}

			L.pop(1);
		}

		// A method that must carry a body, such as POST or PUT, gets an empty one when none was
		// given.
		if (requestBody == null && HttpMethod.requiresRequestBody(method)) {
			requestBody = RequestBody.create(MediaType.parse(""), "");
		}

		client.newCall(new Request.Builder()
				.url(url)
				.method(method, requestBody)
				.headers(Headers.of(headers))
				.tag(requestId)
				.build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException exception) {
				// An exception without a message is described by its class name.
				dispatchEndedCallback(listener, true, requestId, -1, url, null,
						(exception.getMessage() != null ? exception.getMessage() : exception.toString()).getBytes());
			}

			@Override
			public void onResponse(Call call, Response response) {
				byte[] body;

				try {
					// The whole body is buffered in memory. If reading fails, the call ends as a
					// failed one.
					body = response.body().bytes();
				} catch (IOException exception) {
					onFailure(call, exception);
					return;
				}

				// Any HTTP status, such as 404 or 500, arrives with isError false; isError is true
				// only when the call itself fails or its body cannot be read.
				dispatchEndedCallback(listener, false, requestId, response.code(), url,
						response.headers(), body);
			}
		});

		L.pushJavaObject(requestId);

		return 1;
	}

	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new JF("request", new JavaFunction() {
					@Override
					public int invoke(LuaState L) {
						return request(L);
					}
				}),
				new JF("cancel", new JavaFunction() {
					@Override
					public int invoke(LuaState L) {
						return cancel(L);
					}
				})
		};

		String libName = L.checkString(1);
		L.register(libName, luaFunctions);

		return 1;
	}


	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onStop() {
		// Cancels every queued and running call, and each then ends through onFailure with an
		// error event.
		sharedClient.dispatcher().cancelAll();
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	interface ProgressListener {
		void update(long bytesRead, long contentLength, boolean done);
	}

	/**
	 * Wraps a response body so that each read reports progress; type and length pass through
	 * unchanged.
	 */
	private static class ProgressResponseBody extends ResponseBody {
		private final ResponseBody responseBody;
		private final ProgressListener progressListener;
		private BufferedSource bufferedSource;

		ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
			this.responseBody = responseBody;
			this.progressListener = progressListener;
		}

		@Override
		public MediaType contentType() {
			return responseBody.contentType();
		}

		@Override
		public long contentLength() {
			return responseBody.contentLength();
		}

		@Override
		public BufferedSource source() {
			// The source is wrapped once and cached, so every read shares one running total.
			if (bufferedSource == null) {
				bufferedSource = Okio.buffer(source(responseBody.source()));
			}
			return bufferedSource;
		}

		private Source source(Source source) {
			return new ForwardingSource(source) {
				long totalBytesRead = 0L;

				@Override
				public long read(Buffer sink, long byteCount) throws IOException {
					long bytesRead = super.read(sink, byteCount);
					// End of stream returns -1, which adds nothing and sets done; for example,
					// reads of 8192, 8192 and 1000 bytes then -1 report totals 8192, 16384, 17384
					// and 17384, the last with done true.
					totalBytesRead += bytesRead != -1 ? bytesRead : 0;
					progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
					return bytesRead;
				}
			};
		}
	}
}
