/*
 * Sends one file and optional text fields to a URL as a hand-built multipart/form-data POST on the
 * calling thread. upload writes each field part, then the file part named attach[], streaming the
 * file in 1024-byte chunks and reporting progress after each chunk, then the closing boundary. It
 * then reads the response and passes the status, body and headers to the listener. A null file
 * sends nothing and calls no listener method, and a malformed URL or I/O error is only printed, so
 * the listener never hears of it.
 */
package com.milelix.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FileUploader {
	private static final String TAG = "uploadFile";
	/**
	 * Used for both the connect and read timeouts, in milliseconds: 100000000 ms is about 27.8
	 * hours.
	 */
	private static final int TIME_OUT = 100000000;
	private static final String CHARSET = "utf-8";
	private static final String PREFIX = "--";
	private static final String LINE_END = "\r\n";

	public interface FileUploadListener {
		void onProgress(long uploadedSize, double progress);
		void onFinish(int status, String body, Map<String, List<String>> headers);
	}

	public static void upload(
	        String RequestUrl
            , File file
            , Map<String, String> params
            , FileUploadListener fileuploadListener) {

		// A fresh random boundary for each request separates the parts, and it must match the one
		// named in the Content-Type header.
		String BOUNDARY = UUID.randomUUID().toString();
		String CONTENT_TYPE = "multipart/form-data";

		try {
			URL url = new URL(RequestUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(TIME_OUT);
			conn.setConnectTimeout(TIME_OUT);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", CHARSET); //设置编码
			conn.setRequestProperty("connection", "keep-alive");
			conn.setRequestProperty("Content-Type", CONTENT_TYPE+";boundary="+BOUNDARY);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			if (file != null) {
				OutputStream outputStream = conn.getOutputStream();

				DataOutputStream dos = new DataOutputStream(outputStream);
				StringBuffer sb = new StringBuffer();
				sb.append(LINE_END);
				/**
				 * 这里重点注意：
				 * name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件
				 * filename是文件的名字，包含后缀名的   比如:abc.png
				 */
                if(params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        sb.append(PREFIX);
                        sb.append(BOUNDARY);
                        sb.append(LINE_END);
                        sb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END);
                        sb.append("Content-Type: " + "text/plain" + "; charset=" + CHARSET+LINE_END);
                        sb.append("Content-Transfer-Encoding: 8bit"+LINE_END);
                        sb.append(LINE_END);
						sb.append(entry.getValue());
                        sb.append(LINE_END);
                    }
                }
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINE_END);
				sb.append("Content-Disposition: form-data; name=\"attach[]\"; filename=\"" + file.getName() + "\"" + LINE_END);
				sb.append("Content-Type: application/octet-stream; charset=" + CHARSET + LINE_END);
				sb.append(LINE_END);
				// The headers are encoded with getBytes() in the platform default charset, so
				// non-ASCII keys, values or file names depend on that charset.
				dos.write(sb.toString().getBytes());
				InputStream is = new FileInputStream(file);
				byte[] bytes = new byte[1024];
				int len = 0;
				long total = file.length();;
				long uploadedSize = 0;
				Log.i("cky", "total=" + total);
				try {
					while ((len = is.read(bytes)) != -1) {
						uploadedSize += len;
						dos.write(bytes, 0, len);
						// total is the file size, so a 2048-byte file reports 1024 at 0.5 and then
						// 2048 at 1.0; an empty file never enters the loop, so nothing is divided
						// by zero.
						double progress = (uploadedSize*1.)/total;
						// fileuploadListener must be non-null here; otherwise the first chunk
						// throws a NullPointerException, which is not caught in this method.
						fileuploadListener.onProgress(uploadedSize, progress);
					}
				} finally {
					is.close();
				}

				// Ends the file data with CRLF, then writes the closing boundary with its trailing
				// "--".
				dos.write(LINE_END.getBytes());
				byte[] end_data = (PREFIX+BOUNDARY+PREFIX+LINE_END).getBytes();
				dos.write(end_data);
				dos.flush();
				/**
				 * 获取响应码 200=成功
				 * 并读取响应的流
				 */
				int status = conn.getResponseCode();
				sb.setLength(0);
				// An error status's body (if any) comes from the error stream, so onFinish hears
				// errors too.
				InputStream body = status < 400 ? conn.getInputStream() : conn.getErrorStream();
				if (body != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(body));
					String line;
					// readLine drops line breaks, so a multi-line body reaches onFinish joined
					// into one line.
					while((line = reader.readLine()) != null){
						sb.append(line);
					}
					reader.close();
				}
				dos.close();
				fileuploadListener.onFinish(status, sb.toString(), conn.getHeaderFields());
				conn.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
