/*
 * Performs HTTPS GET requests for the app. doGET resolves a relative path through RestClient,
 * attaches fixed, device, session and customer headers, and returns the body as text. One shared
 * instance comes from App.getInstance, and creating it installs the default SSL socket factory for
 * all HttpsURLConnection use. Each successful call updates the last access time and may replace
 * the stored vid from a response header, which ConnectionManager.checkSessionId later reads.
 */
package com.daltezo.org.utils.manager;

import android.os.Build;

import com.daltezo.org.PearlApplication;
import com.daltezo.org.objects.UserAuth;
import com.daltezo.org.objects.orderwizard.Country;
import com.daltezo.org.utils.PreferenceUtils;
import com.daltezo.org.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * 
 * Methods for making web service request.
 */
public class MobileRequest {
	private static final long serialVersionUID = 1L;

	/**
	 * The first getInstance call runs the private constructor, so the global socket factory is set
	 * before any request is made.
	 */
	public static class App {
		private static MobileRequest instance;

		public static MobileRequest getInstance() {
			if (instance == null) {
				instance = new MobileRequest();
			}
			return instance;
		}
	}

	private MobileRequest() {
		initDefaultSslSocketFactory();
	}

	/**
	 * Sends GET request to server.
	 * 
	 * @param uri site relative path(URI) to destination directory
	 * @return GET request result (raw data from server)
	 */
	public String doGET(String uri) throws Exception {
		String absoluteUrl = RestClient.sharedClient().getAbsoluteUrl(uri);

		HttpsURLConnection request = null;
		try {
			URL url = new URL(absoluteUrl);
			request = (HttpsURLConnection) url.openConnection();
			url.openConnection();
			request.setRequestMethod("GET");
			request.setRequestProperty("Accept", "application/json");
			request.setRequestProperty("use-new-categories", "true");
			request.setRequestProperty("production", "true");
			request.setRequestProperty("wa_id", "902");

			// The session id and vid come from preferences written by
			// ConnectionManager.getSessionId and by earlier responses.
			request.setRequestProperty("session-id", PreferenceUtils.getSessionId());
			request.setRequestProperty("vid", PreferenceUtils.getVidValue());
            request.setRequestProperty("version", PearlApplication.getAppVersion());
			request.setRequestProperty("dev_id", PearlApplication.getAndroidId());
			request.setRequestProperty("Device", Build.DEVICE);
			request.setRequestProperty("OS", System.getProperty("os.version"));
			request.setRequestProperty("Resolution", PearlApplication.getScreenResolution());
			request.setRequestProperty("Model", Build.MODEL);
			request.setRequestProperty("APILevel", String.valueOf(android.os.Build.VERSION.SDK_INT));
			request.setRequestProperty("wa_num", "1");
			request.setRequestProperty("OS-type", "android");

			UserAuth userAuth = PreferenceUtils.getUserAuth();
			if (userAuth != null) {
				if (userAuth.getEmail() != null) {
					request.setRequestProperty("customer-email", userAuth.getEmail());
				}
				if (userAuth.getCustomerID() != null) {
					request.setRequestProperty("customer-id", userAuth.getCustomerID());
				}
				if (userAuth.getPasswordMd5() != null) {
					request.setRequestProperty("password-md5", userAuth.getPasswordMd5());
				}

				// For a signed-in user the country's loz is stored on userAuth and sent, but any
				// value above 1 is then replaced by "0" because the later setRequestProperty
				// overwrites it; for example, loz 3 sends "0" and loz 1 sends "1".
				Country country = Utils.getCountryByCode(PreferenceUtils.getCountryCode());
				userAuth.setLoz(country.getLoz());

				request.setRequestProperty("loz", String.valueOf(country.getLoz()));

				if (userAuth.getLoz() > 1) {
					request.setRequestProperty("loz", String.valueOf(0));
				}

			} else {
				request.setRequestProperty("loz", String.valueOf(Utils.getCountryByCode(PreferenceUtils.getCountryCode()).getLoz()));
			}

			// Sets a connect timeout of 60,000 ms.
			request.setConnectTimeout(1000 * 60);

			InputStream in = request.getInputStream();

			// Lines are rejoined with '\r' in place of their original endings; JSON parsing treats
			// the '\r' as whitespace.
			BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF8"));
			StringBuffer response = new StringBuffer();
			String line;
			while ((line = rd.readLine()) != null) {
				response.append(line);
				response.append('\r');
			}

			rd.close();

			// The access time is updated only after the whole body has been read, so failed
			// requests do not count for checkSessionId.
			PreferenceUtils.updateLastAccessTime();

			// Only the first value of a "vid" response header is kept, and it overwrites the
			// stored value.
			if (request.getHeaderFields().containsKey("vid")) {
				PreferenceUtils.setVidValue((request.getHeaderFields().get("vid").get(0)));
			}

			return response.toString();

		} catch (MalformedURLException ex) {
			// Checked failures are rewrapped as plain Exception with the same message, and the
			// finally block disconnects in every case.
			throw new Exception(ex.getMessage(), ex);
		} catch (IOException ex) {
			throw new Exception(ex.getMessage(), ex);
		} finally {
			if (request != null) {
				request.disconnect();
			}
		}
	}

	/*
	 * Sets up the socket factory used by all HTTPS connections, relying on the
	 * platform's certificate and host name checks.
	 */
	public static void initDefaultSslSocketFactory() {
		// Install a socket factory that uses the platform's default trust managers
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
		}
	}
}
