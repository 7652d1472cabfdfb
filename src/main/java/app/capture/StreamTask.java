/*
 * Runs one of three background jobs, chosen by the constructor's code, over the two objects passed
 * with it. Mode 0 drains an input stream into a shared StringBuilder. Mode 1 serves a single HTTP
 * request on an accepted socket, routing it to download, upload or a 404 reply. Any other mode
 * hands a Process and a StringBuilder to PmInstallUtils.readInstallOutput.
 */
package app.capture;

import com.valvivik.scrcpy.util.PmInstallUtils;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import app.fileserver.HttpFileServer;
import app.fileserver.HttpRequest;
import app.http.HttpRequestReader;
import app.lifecycle.LogHelper;

import com.valvivik.scrcpy.util.Logger;

public final class StreamTask implements Runnable {
	public final int mode;
	/**
	 * The types of first and second must match the mode, because run casts them without checking;
	 * a mismatched pair throws ClassCastException out of run.
	 */
	public final Object first;
	public final Object second;

	public StreamTask(Object first, Object second, int code) {
		this.mode = code;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: {
				// 将输入流的每一行以 " | " 分隔追加到缓冲区
				InputStream input = (InputStream) first;
				StringBuilder errors = (StringBuilder) second;
				// Closing the reader also closes the stream. A read error just ends the loop and
				// keeps what was gathered, so lines "a" then "b" into an empty builder give "a |
				// b".
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(input))) {
					String line;
					while ((line = reader.readLine()) != null) {
						// Locking the builder keeps each separator-plus-line append atomic against
						// other code that locks the same builder.
						synchronized (errors) {
							if (errors.length() > 0)
								errors.append(" | ");
							errors.append(line);
						}
					}
				} catch (Exception ignored) {
				}
				return;
			}
			case 1: {
				// 处理一个 HTTP 文件服务器连接
				HttpFileServer httpFileServer = (HttpFileServer) first;
				Socket s = (Socket) second;
				// The socket is closed when this branch ends, on every path.
				try (Socket socket = s) {
					// Disabling Nagle's algorithm sends small response writes without waiting to
					// batch them.
					socket.setTcpNoDelay(true);
					InputStream input = socket.getInputStream();
					OutputStream output = socket.getOutputStream();
					HttpRequest request = HttpRequestReader.readRequest(input);
					// When no request could be read, the connection is closed without any reply.
					if (request != null) {
						// Only the method is upper-cased, so "get" matches; the path must match
						// exactly, and any other pair gets a 404.
						String method = request.method.toUpperCase();
						String path = request.path;
						if ("GET".equals(method) && "/download".equals(path)) {
							HttpFileServer.handleDownload(request, output);
						} else if ("POST".equals(method) && "/upload".equals(path)) {
							httpFileServer.handleUpload(request, input, output);
						} else {
							HttpFileServer.sendResponse(output, 404, "Not Found", "未知路径或方法");
						}
					}
				} catch (EOFException e) {
					Logger.debug("HttpFileServer: 客户端断开: " + e.getMessage());
				} catch (Exception e) {
					LogHelper.error(e, new StringBuilder("HttpFileServer: 处理连接失败: "));
				}
				return;
			}
			default:
				// Covers every mode other than 0 and 1.
				PmInstallUtils.readInstallOutput((Process) first, (StringBuilder) second);
				return;
		}
	}
}
