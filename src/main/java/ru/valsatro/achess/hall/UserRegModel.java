/*
 * Registers a new user over HTTP on a background thread and reports progress through the loading
 * state it inherits. A caller builds a RegContext and passes it to newreg, which sets the state to
 * STARTED and runs a NewRegTask. The task posts the form, stores the server's numeric reply in
 * that same context, and finishes as SUCCEEDED or FAILED. stop cancels the running task and sets
 * the state to INACTIVE, while the member id and credentials are stored separately through
 * setCredentials.
 */
package ru.valsatro.achess.hall;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import ru.valsatro.achess.control.ApplicationContext;
import ru.valsatro.achess.control.Config;
import ru.valsatro.achess.control.Credentials;
import ru.valsatro.achess.control.LoadObservable;
import ru.valsatro.achess.control.LoadingState;
import ru.valsatro.achess.net.ProtoConsts;
import ru.valsatro.dchess.R;

public class UserRegModel extends LoadObservable {

	/**
	 * Carries the form fields into the task and the server's reply back out; result stays null
	 * until a 200 reply has been read.
	 */
	static class RegContext {
		
		private String login;

		private String email;

		private boolean male;

		private boolean comp;

		private String password;

		private Integer result;

		RegContext(String login, String password, String email,
				boolean male, boolean comp) {
			this.login = login;
			this.password = password;
			this.email = email;
			this.male = male;
			this.comp = comp;
		}

		String getEmail() {
			return email;
		}

		String getLogin() {
			return login;
		}

		String getPassword() {
			return password;
		}

		Integer getResult() {
			return result;
		}

		boolean isComp() {
			return comp;
		}

		boolean isMale() {
			return male;
		}

		void setResult(Integer result) {
			this.result = result;
		}
	}

	class NewRegTask extends AsyncTask<Void, Void, Integer> {

		private static final String URL = "/chess/club/bin_reg";

		/**
		 * Версия протокола регистрации.
		 */
		private static final int PROTO_VERSION = 1;

		private RegContext rctx;

		NewRegTask(RegContext rctx) {
			this.rctx = rctx;
		}

		/**
		 * Кодирует каждый символ строки четырьмя шестнадцатеричными цифрами.
		 */
		private void encode(final StringBuilder sb, String val) {
			// Each char becomes two bytes, high byte first, written as lowercase hex with zero
			// padding below 16, so 'A' (0x0041) gives 0041 and é (0x00E9) gives 00e9; an empty
			// string adds nothing.
			char chars[] = val.toCharArray();
			for (int ch : chars) {
				int b = (ch & 0xFF00) >> 8;
				if (b < 16) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(b));
				b = ch & 0x00FF;
				if (b < 16) {
					sb.append('0');
				}
				sb.append(Integer.toHexString(b));
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			InputStream in = null;
			HttpURLConnection urlConnection = null;
			try {
				StringBuilder sb = new StringBuilder(128);
				// The endpoint is the configured archive provider with the fixed registration path
				// appended.
				sb.append(Config.getInstance().getArchiveProvider())
						.append(URL);
				URL url = new URL(sb.toString());
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoOutput(true);
				sb.setLength(0);
				// Login and password are hex-encoded, email is URL-encoded and male and comp are
				// sent as given, so the server must read each field in its own way.
				sb.append("ver=").append(PROTO_VERSION);
				sb.append("&login=");
				encode(sb, rctx.getLogin());
				sb.append("&pwd=");
				encode(sb, rctx.getPassword());
				sb.append("&email=").append(URLEncoder.encode(rctx.getEmail(), "UTF-8"));
				sb.append("&male=").append(rctx.isMale());
				sb.append("&comp=").append(rctx.isComp());
				// The ru flag is sent only when the transliteration setting is false, and a
				// missing setting counts as true.
				if (!ApplicationContext.getInstance().getBoolean(
						R.bool.transliteration, true)) {
					sb.append("&ru=true");
				}
				DataOutputStream outputStream = new DataOutputStream(
						urlConnection.getOutputStream());
				// writeBytes keeps only the low byte of each char, which is why the non-ASCII
				// fields are encoded first.
				outputStream.writeBytes(sb.toString());
				outputStream.flush();
				outputStream.close();
				// Any status other than 200 falls through to the null return without posting an
				// event, so the task ends FAILED.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					in = urlConnection.getInputStream();
					DataInputStream dis = new DataInputStream(in);
					// The reply is one signed 16-bit value, so the result lies in -32768..32767.
					int result = dis.readShort();
					rctx.setResult(Integer.valueOf(result));
					return Integer.valueOf(result);
				}
			} catch (Exception e) {
				ApplicationContext
						.getInstance()
						.getEventController()
						.putEvent(ProtoConsts.EXCEPTION, ProtoConsts.SEND, false, 0L,
								e.getMessage(), 0);
			} finally {
				// Errors while closing are ignored so that disconnect still runs.
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// This runs on the main thread, and a cancelled task gets onCancelled instead, so it
			// cannot overwrite the INACTIVE state that stop sets.
			setState(result != null ? LoadingState.SUCCEEDED
					: LoadingState.FAILED);
		}

		RegContext getContext() {
			return rctx;
		}
	}

	private NewRegTask workingTask;

	private Credentials cred;

	private int memId;

	public void newreg(RegContext rctx) {
		this.rctx = rctx;
		setState(LoadingState.STARTED);
		workingTask = new NewRegTask(rctx);
		workingTask.execute();
	}

	public void stop() {
		if (workingTask != null) {
			// Passing true interrupts the worker thread if it is already running.
			workingTask.cancel(true);
			workingTask = null;
		}
		setState(LoadingState.INACTIVE);
	}

	/**
	 * Контекст регистрации.
	 * 
	 * @return
	 */
	public RegContext getContext() {
		return rctx;
	}

	/**
	 * Регистрационные данные
	 * 
	 * @return
	 */
	public Credentials getCredentials() {
		return cred;
	}

	/**
	 * Идентификатор зарегистрированного пользователя
	 * 
	 * @return
	 */
	public int getMemId() {
		return memId;
	}

	/**
	 * Stores the values that getMemId and getCredentials return; memId stays 0 until this is
	 * called.
	 */
	public void setCredentials(int memId, Credentials cred) {
		this.memId = memId;
		this.cred = cred;
	}

	private RegContext rctx;
}
