package ru.selrenia.s201.pilot;

import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/*
* Catch unhandled exceptions and sends them to the server, waiting for its response. Then hands them on to the default handler, which ends the process.
*/

class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultUEH;
	private String version, host, login, url;

	/*
	 * if url is null, the stack trace is not sent to the server
	 */
	CustomExceptionHandler(String url, String version, String host, String login) {
		this.url = url;
		this.version = version;
		this.host = host;
		this.login = login;
		// The handler is captured when this object is built, so build it before installing it as
		// the default.
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();

		// With a null url, no report is sent and the process goes straight to the chained handler.
		if(url != null) sendToServer(stacktrace);

		// If a report was sent, its callbacks may already have ended the process with status 1
		// before this line runs.
		defaultUEH.uncaughtException(t, e);
	}

	private void sendToServer(String stacktrace) {
			List<HttpRequest.KeyValuePair> post = new ArrayList<HttpRequest.KeyValuePair>();
			post.add(new HttpRequest.KeyValuePair("stacktrace", stacktrace));
			post.add(new HttpRequest.KeyValuePair("version", version));
			post.add(new HttpRequest.KeyValuePair("version_api", Build.VERSION.RELEASE));
			// The "ip" field carries the host value.
			post.add(new HttpRequest.KeyValuePair("ip", host));
			post.add(new HttpRequest.KeyValuePair("login", login));
			post.add(new HttpRequest.KeyValuePair("prog", "SelreNia"));

			HttpRequest request = new HttpRequest(url, "POST", post, HttpRequest.RequestType.string, new HttpRequest.Callbacks() {

				@Override
				public void onCheck(boolean status) {
				}

				@Override
				public void onJSONResult(JSONObject result) {
				}

				@Override
				public void onStringResult(String result) {
					//exit only after server response
					System.exit(1);
				}

				@Override
				public void onError(String message) {
					System.exit(1);
				}
			});
			request.start();
			try {
				// Blocks the crashing thread until the request thread ends, so the process does
				// not die before the report goes out. An interrupt abandons the wait.
				request.join();
			} catch (InterruptedException ignore) {}
	}
}
