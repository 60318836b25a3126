/*
 * Runs an HTTP GET or POST as a FutureTask whose result is the response body. It can AES-decrypt
 * that body and hands it, with the caller's id, to a FutureResponse callback. The constructor
 * chain ends in one Callable that builds the request from name/value rows, reads the possibly
 * gzipped body as UTF-8 and then disconnects. The static Do* helpers create the task and start it
 * on a new cached thread pool. newPostCryptFutureURL builds an encrypted POST without starting it.
 * Callers either wait with get() or rely on the callback.
 */
package tools.share.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import tools.share.common.BASE64Decoder;
import tools.share.common.BASE64Encoder;
import tools.share.security.AESEncrypt;

public class FutureURL extends FutureTask<String>
{
	/**
	 * Shared counter behind the nonce suffix; being atomic, concurrent callers each get a distinct
	 * increment.
	 */
	private final static AtomicInteger idnum = new AtomicInteger(0);

	/**
	 * Builds an MMddHHmmssSSS timestamp followed by the counter's last four characters, e.g. 0007
	 * on the seventh call, or 2345 once the counter reaches 12345.
	 */
	public static String genNonce()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmssSSS");
		String strDt = formatter.format(new Date());
		String autonum = String.format("%04d", idnum.incrementAndGet());
		if (autonum.length() > 4) {
			autonum = autonum.substring(autonum.length() - 4);
		}
		return strDt + autonum;
	}

	public FutureURL(final String spec, final String[][] params, final int timeout, final boolean isPost,
			final FutureResponse<String> fback)
	{
		// Passes id 0 to the callback.
		this(0, spec, params, timeout, isPost, fback);
	}

	public FutureURL(final long id, final String spec, final String[][] params, final int timeout, final boolean isPost,
			final FutureResponse<String> fback)
	{
		this(id, spec, params, timeout, isPost, fback, null);
	}

	/**
	 * Builds the task without running it. A null or empty aeskey leaves the body as received; any
	 * other key decrypts the body before it reaches the callback and the result.
	 */
	public FutureURL(final long id, final String spec, final String[][] params, final int timeout, final boolean isPost,
			final FutureResponse<String> fback, final String aeskey)
	{
		super(new Callable<String>(){
			@Override
			public String call() throws Exception
			{
				String rc;
				if (isPost) {
					URL url = new URL(spec);
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();
					// Bounds only the wait for response data, in milliseconds; timeout is used
					// nowhere else in call.
					connection.setReadTimeout(timeout);

					connection.setRequestMethod("POST");
					connection.setDoOutput(true);

					OutputStream os = connection.getOutputStream();
					PrintWriter out = new PrintWriter(os);

					StringBuilder sb = new StringBuilder();
					// Joins rows as name=value with &, URL-encoding values as UTF-8 and leaving
					// names as given, e.g. {{"a","x y"},{"b","1"}} gives a=x+y&b=1. Each row needs
					// at least two entries.
					for (int ii = 0; ii < params.length; ii ++) {
						if (ii > 0) {
							sb.append("&");
						}
						sb.append(params[ii][0]).append("=").append(URLEncoder.encode(params[ii][1], "UTF-8"));
					};
					// println ends the body with a line separator, and closing the writer flushes
					// it before the response is requested.
					out.println(sb.toString());
					out.close();

					os.close();

					// Content-Encoding names a compression (gzip), not a character set; the body is UTF-8.
					String encode = connection.getContentEncoding();
					try {
						InputStream is = connection.getInputStream();
						if ("gzip".equalsIgnoreCase(encode)) is = new GZIPInputStream(is);
						BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

						StringBuilder rb = new StringBuilder();
						// Reads in 10240-character chunks until end of stream, appending only the
						// count actually read.
						char cbuf[] = new char[10240];
						int rnum;
						while((rnum = in.read(cbuf)) != -1) {
							rb.append(cbuf, 0, rnum);
						}
						in.close();
						is.close();

						rc = rb.toString();
					} finally {
						// Runs even when reading throws. The exception then leaves call, so get()
						// reports it as an ExecutionException and the callback is skipped.
						connection.disconnect();
					}
				} else {
					StringBuilder sb = new StringBuilder(spec);
					// Adds ? unless spec already ends with it, then encodes the rows the same way
					// as the POST body.
					if (!spec.endsWith("?")) sb.append("?");

					for (int ii = 0; ii < params.length; ii ++) {
						if (ii > 0) {
							sb.append("&");
						}
						sb.append(params[ii][0]).append("=").append(URLEncoder.encode(params[ii][1], "UTF-8"));
					};

					URL url = new URL(sb.toString());
					HttpURLConnection connection = (HttpURLConnection)url.openConnection();

					// Content-Encoding names a compression (gzip), not a character set; the body is UTF-8.
					String encode = connection.getContentEncoding();
					try {
						InputStream is = connection.getInputStream();
						if ("gzip".equalsIgnoreCase(encode)) is = new GZIPInputStream(is);
						BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

						StringBuilder rb = new StringBuilder();
						char cbuf[] = new char[10240];
						int rnum;
						while((rnum = in.read(cbuf)) != -1) {
							rb.append(cbuf, 0, rnum);
						}
						in.close();
						is.close();

						rc = rb.toString();
					} finally {
						connection.disconnect();
					}
				}

				// encrypted responses arrive as base64 of the AES ciphertext
				if (aeskey != null && !aeskey.isEmpty()) {
					// The key is itself base64 text, and the decrypted bytes are read as UTF-8.
					rc = new String(AESEncrypt.decryptData(BASE64Decoder.decodeS(rc), BASE64Decoder.decodeS(aeskey)), "UTF-8");
				}
				// Runs on the worker thread before call returns, so it runs before get() can see
				// the result.
				if (fback != null)
					fback.OnResponse(id, rc);
				return rc;
			}});
	}

	/**
	 * Starts the task on a cached thread pool created for this call alone and returns at once.
	 */
	public static FutureURL DoPostFutureURL(final long id, final String spec, final String[][] params, final int timeout,
			final FutureResponse<String> fback)
	{
		FutureURL rc = new FutureURL(id, spec, params, timeout, true, fback);
		Executors.newCachedThreadPool().execute(rc);
		return rc;
	}

	public static FutureURL DoPostFutureURL(final String spec, final String[][] params, final int timeout,
			final FutureResponse<String> fback)
	{
		return DoPostFutureURL(0, spec, params, timeout, fback);
	}

	/**
	 * Returns the task unstarted, and the same key later decrypts the response. Encoding or
	 * encryption failures are thrown here rather than through get().
	 */
	public static FutureURL newPostCryptFutureURL(final long id, final String spec, final String data, final String aeskey, final int timeout,
			final FutureResponse<String> fback) throws UnsupportedEncodingException, IOException, Exception
	{
		// nonce and payload are AES-encrypted with the base64-decoded key, then base64-encoded
		String params[][] = {
				{"version", "1.1"},
				{"nonce", BASE64Encoder.encodeS(AESEncrypt.encryptData(genNonce().getBytes("UTF-8"), BASE64Decoder.decodeS(aeskey)))},
				{"data", BASE64Encoder.encodeS(AESEncrypt.encryptData(data.getBytes("UTF-8"), BASE64Decoder.decodeS(aeskey)))}
		};
		return new FutureURL(id, spec, params, timeout, true, fback, aeskey);
	}

	public static FutureURL DoPostCryptFutureURL(final long id, final String spec, final String data, final String aeskey, final int timeout,
			final FutureResponse<String> fback) throws UnsupportedEncodingException, IOException, Exception
	{
		// Same request as newPostCryptFutureURL, but started immediately on its own pool.
		FutureURL rc = newPostCryptFutureURL(id, spec, data, aeskey, timeout, fback);
		Executors.newCachedThreadPool().execute(rc);
		return rc;
	}

	public static FutureURL DoPostCryptFutureURL(final String spec, final String data, final String aeskey, final int timeout,
			final FutureResponse<String> fback) throws UnsupportedEncodingException, IOException, Exception
	{
		return DoPostCryptFutureURL(0, spec, data, aeskey, timeout, fback);
	}

	public static FutureURL DoPostCryptFutureURL(final String spec, final String data, final String aeskey, final int timeout)
			throws UnsupportedEncodingException, IOException, Exception
	{
		return DoPostCryptFutureURL(0, spec, data, aeskey, timeout, null);
	}

	public static FutureURL DoPostFutureURL(final String spec, final String[][] params, final int timeout)
	{
		return DoPostFutureURL(spec, params, timeout, null);
	}

	/**
	 * GET counterpart of DoPostFutureURL; timeout is passed on, but the GET branch of call leaves
	 * it unused.
	 */
	public static FutureURL DoGetFutureURL(final long id, final String spec, final String[][] params, final int timeout,
			final FutureResponse<String> fback)
	{
		FutureURL rc = new FutureURL(id, spec, params, timeout, false, fback);
		Executors.newCachedThreadPool().execute(rc);
		return rc;
	}

	public static FutureURL DoGetFutureURL(final String spec, final String[][] params, final int timeout,
			final FutureResponse<String> fback)
	{
		return DoGetFutureURL(0, spec, params, timeout, fback);
	}

	/**
	 * No callback and id 0, so the body is only available through get().
	 */
	public static FutureURL DoGetFutureURL(final String spec, final String[][] params, final int timeout)
	{
		return DoGetFutureURL(0, spec, params, timeout, null);
	}
}
