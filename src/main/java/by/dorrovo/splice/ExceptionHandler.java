package by.dorrovo.splice;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps crash reports in the app's private storage and sends them to the server later.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String REPORTS_DIR = "reports";

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	private ExceptionHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
		mContext = context;
		mDefaultHandler = defaultHandler;
	}

	/**
	 * Keeps the report, then hands the exception on to the handler that was the default before.
	 */
	public static ExceptionHandler inContext(Context context) {
		return new ExceptionHandler(context, Thread.getDefaultUncaughtExceptionHandler());
	}

	/**
	 * Keeps the report and hands nothing on.
	 */
	public static ExceptionHandler reportOnlyHandler(Context context) {
		return new ExceptionHandler(context, null);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		String report = String.format("Version: %s\nDevice: %s %s, Android %s\nThread: %s\n\n%s",
				CommonUtilities.getVersion(mContext), Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE,
				thread == null ? "" : thread.getName(), CommonUtilities.stackTrace(e));
		File dir = new File(mContext.getFilesDir(), REPORTS_DIR);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + "-" + System.nanoTime() + ".txt"))) {
			out.write(report.getBytes(StandardCharsets.UTF_8));
		} catch (Exception ignored) {
		}
		if (mDefaultHandler != null)
			mDefaultHandler.uncaughtException(thread, e);
	}

	/**
	 * Sends each kept report to the server and drops it once the server has answered it with 200.
	 */
	public static void submit(Context context) {
		File[] reports = new File(context.getFilesDir(), REPORTS_DIR).listFiles();
		if (reports == null)
			return;
		for (final File report : reports) {
			String body;
			try {
				body = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
			} catch (Exception e) {
				continue;
			}
			AsyncHttp.post(CommonUtilities.signRequest("action=report", context), body, new AsyncHttpResponse() {
				public void response(HttpResponse response) {
					if (response.getCode() == 200)
						report.delete();
				}
			});
		}
	}
}
