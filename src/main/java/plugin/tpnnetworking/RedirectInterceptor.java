package plugin.tpnnetworking;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Follows the redirects that OkHttp leaves unfollowed: a 307 or 308 answer to a request other
 * than GET or HEAD. The request goes to the Location again with its method, body and headers,
 * at most MAX_FOLLOW_UPS times. Every other response passes through unchanged.
 */
class RedirectInterceptor implements Interceptor {
	private static final int MAX_FOLLOW_UPS = 20;

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		Response response = chain.proceed(request);

		for (int followUps = 0; followUps < MAX_FOLLOW_UPS; followUps++) {
			int code = response.code();
			String method = request.method();
			String location = response.header("Location");

			if ((code != 307 && code != 308) || method.equals("GET") || method.equals("HEAD")
					|| location == null) {
				break;
			}

			HttpUrl url = response.request().url().resolve(location);
			if (url == null) {
				break;
			}

			response.close();
			request = request.newBuilder().url(url).build();
			response = chain.proceed(request);
		}

		return response;
	}
}
