/*
 * Wraps the app's calls to the course web service, plus a few file and network chores.
 * getMapFromServer and getListFromServer both go through post, which calls request. request sends
 * the form-encoded pairs and parses the XML reply, and childElements then flattens the DOM into
 * string maps. post turns any thrown failure into a toast posted through the caller's Handler and
 * returns a null document, so callers only see an empty result. A non-200 reply also yields null,
 * but with no toast. serverUrl is shared mutable state read on every request, so it must be set
 * before any call.
 */
package edu.branetro.e3.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import edu.branetro.e3.R;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The app's side of the course web service: every call is an HTTP POST of form pairs to
 * serverUrl + method, answered by an XML document.
 */
public class HttpHelper {

	// 服務位址, 每個呼叫都由此開始
	public static String serverUrl = "http://localhost:8080/";

	/**
	 * Milliseconds, applied to both the connect and the read timeout of every connection opened
	 * here, so each phase of a stalled call can wait 20 seconds.
	 */
	static final int timeout = 20000;

	/**
	 * Every element without child elements, its name -> its text. Never null: on failure the map
	 * is empty, and a network problem or timeout is toasted through the handler.
	 */
	public static HashMap<String, String> getMapFromServer(Context context, Handler handler,
			String method, String... namesAndValues) {
		HashMap<String, String> map = new HashMap<String, String>();
		Document doc = post(context, handler, method, namesAndValues);
		if (doc != null) {
			// The wildcard matches every element in document order, the root included, and only
			// leaves are kept. For <r><a>1</a><b><c>2</c></b></r> the map is a=1, c=2, and b is
			// skipped. A leaf name seen twice keeps the last text.
			NodeList all = doc.getElementsByTagName("*");
			for (int i = 0; i < all.getLength(); i++)
				if (childElements((Element) all.item(i)).isEmpty())
					map.put(all.item(i).getNodeName(), all.item(i).getTextContent());
		}
		return map;
	}

	/**
	 * One map per element named dataTag, in document order: each child element's name -> text.
	 */
	public static ArrayList<HashMap<String, String>> getListFromServer(Context context,
			Handler handler, String method, String dataTag, String... namesAndValues) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		Document doc = post(context, handler, method, namesAndValues);
		if (doc != null) {
			// getElementsByTagName searches the whole tree, so a dataTag nested at any depth
			// yields a row. Each row holds only its direct child elements, e.g.
			// <E3NewsData><Title>x</Title></E3NewsData> gives {Title=x}.
			NodeList rows = doc.getElementsByTagName(dataTag);
			for (int i = 0; i < rows.getLength(); i++) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (Element field : childElements((Element) rows.item(i)))
					row.put(field.getNodeName(), field.getTextContent());
				list.add(row);
			}
		}
		return list;
	}

	public static ArrayList<HashMap<String, String>> getE3News(Context context, Handler handler) {
		// No form pairs are sent, so the body is empty.
		return getListFromServer(context, handler, "GetE3News", "E3NewsData");
	}

	public static ArrayList<HashMap<String, String>> getE3NewsFileList(Context context,
			Handler handler, String newsId) {
		// Sent as newsId=<value>; request turns a null newsId into an empty value.
		return getListFromServer(context, handler, "GetE3NewsFileList", "E3NewsFileData",
				"newsId", newsId);
	}

	/**
	 * @return the service's answer (0 = stored), or -1 when the upload failed
	 */
	public static int uploadFile(String courseId, String resId, String accountId,
			String metaType, String fileName, String base64, String ext) {
		try {
			// Calls request directly rather than post, so no toast is shown and any network error
			// ends in the catch below.
			Document doc = request("UploadFile", "courseId", courseId, "resId", resId,
					"accountId", accountId, "metaType", metaType, "fileName", fileName,
					"base64", base64, "ext", ext);
			// The root element's whole text, trimmed, is read as the integer answer; a non-numeric
			// root throws NumberFormatException and also returns -1.
			return doc == null ? -1 : Integer.parseInt(doc.getDocumentElement()
					.getTextContent().trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Saves the file at url as folder/name, making the folder when missing.
	 *
	 * @return the saved file's path, or null on failure
	 */
	public static String downloadFile(String url, String folder, String name) {
		try {
			// Uses the full url as given, not serverUrl.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			// Any status other than 200 returns null before the folder is made or any file is
			// written.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			File dir = new File(folder);
			// The result of mkdirs is not checked; if the folder still doesn't exist,
			// FileOutputStream throws and the catch returns null.
			dir.mkdirs();
			File file = new File(dir, name);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			// Copies in chunks of up to 8192 bytes until read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			out.close();
			in.close();
			return file.getPath();
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveObjectToFile(Context context, Object object, String name) {
		try {
			// MODE_PRIVATE replaces any earlier file of that name in the app's private storage. A
			// non-Serializable object makes writeObject throw, and that error is only printed.
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name,
					Context.MODE_PRIVATE));
			out.writeObject(object);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @throws Exception when the file is missing or unreadable
	 */
	public static Object readObjectFromFile(Context context, String name) throws Exception {
		// Reads from the same private storage that saveObjectToFile writes to, so the names must
		// match.
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(name));
		try {
			return in.readObject();
		} finally {
			// The finally closes the stream whether readObject returns or throws, e.g.
			// ClassNotFoundException.
			in.close();
		}
	}

	public static boolean isMobileNetworkAvailable(Context context) {
		// getActiveNetworkInfo gives null when no network is active, and the check below treats
		// that as unavailable. Any connected network type counts, not only mobile.
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// 連線失敗或逾時時, 經由handler在UI執行緒顯示訊息
	private static Document post(final Context context, Handler handler, String method,
			String... namesAndValues) {
		int message;
		try {
			// A call that doesn't throw returns here even when request gave null for a non-200
			// reply, so that case shows no toast.
			return request(method, namesAndValues);
		} catch (SocketTimeoutException e) {
			// The timeout must be caught before the general Exception, since a subclass catch
			// placed after its superclass would not compile.
			message = R.string.timeout;
		} catch (Exception e) {
			message = R.string.network_problem_message;
		}
		// Copied into a final local so the anonymous Runnable can capture it.
		final int text = message;
		// The toast is posted to the handler's thread rather than shown here. Any failing call
		// therefore needs a non-null handler.
		handler.post(new Runnable() {
			public void run() {
				MyToast.makeText(context, context.getString(text), Toast.LENGTH_SHORT).show();
			}
		});
		return null;
	}

	/**
	 * @return the parsed reply, or null when the service answered other than 200
	 */
	private static Document request(String method, String... namesAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		// Walks the name/value pairs. A trailing name with no value is dropped because i + 1 must
		// be in range, e.g. ("a","1","b") sends only a=1.
		for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
			// A pair with an empty name is skipped entirely, value included.
			if (namesAndValues[i].equals(""))
				continue;
			// '&' goes only between pairs, so ("x","a b","y","é") becomes x=a+b&y=%C3%A9.
			if (body.length() > 0)
				body.append('&');
			String value = namesAndValues[i + 1] == null ? "" : namesAndValues[i + 1];
			body.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		// method is appended to serverUrl as is, so serverUrl must end with the path separator.
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + method).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		// setDoOutput must precede getOutputStream, and the method must be set before the
		// connection is used.
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// getResponseCode waits for the reply; a non-200 status returns null without reading the
		// body.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			return null;
		InputStream in = conn.getInputStream();
		try {
			// A default factory is not namespace-aware, so node names keep any prefix exactly as
			// written.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}

	private static ArrayList<Element> childElements(Element element) {
		ArrayList<Element> children = new ArrayList<Element>();
		// Only direct element children are kept; text, whitespace and comment nodes are skipped,
		// which is how getMapFromServer tells leaves from parents.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				children.add((Element) n);
		return children;
	}
}
